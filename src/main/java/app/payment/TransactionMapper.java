package app.payment;

final public class TransactionMapper {
    /**
     * Copies TransactionInfo field by field into a TransactionSummary; only the gratuity and the
     * payment reference are derived.
     */
    final public static PaymentFlow.PaymentArguments mapTransaction(TransactionInfo p1) {
        Long l;
        long ts = p1.getTimestamp();
        // Gratuity comes from the reference's "gratuityAmount" field and is null when the
        // reference or field is missing or not a whole number: "250" gives 250, "2.5" gives null.
        try {
            PaymentReference failure = p1.getFailure();
            if(failure != null) {
                String field = failure.getField("gratuityAmount");
                if(field != null) {
                    l = Long.parseLong(field);
                }
                else l = null;
            }
            else l = null;
        }
        catch(NumberFormatException ex) {
            l = null;
        }
        String pan = p1.getPan();
        String signatureData = p1.getSignatureData();
        String receipt = p1.getReceipt();
        String stan = p1.getStan();
        String hash = p1.getHash();
        String batchId = p1.getBatchId();
        String amount = p1.getAmount();
        String cardToken = p1.getCardToken();
        String signatureId = p1.getSignatureId();
        String transactionId = p1.getTransactionId();
        long expiry = p1.getExpiry();
        int duration = p1.getDuration();
        String terminalId = p1.getTerminalId();
        String currency = p1.getCurrency();
        Integer attempts = p1.getAttempts();
        String authCode = p1.getAuthCode();
        PaymentReference failure2 = p1.getFailure();
        // A present reference is passed through withTransaction with p1; a missing one stays null.
        PaymentReference withTransaction = failure2 != null ? failure2.withTransaction(p1) : null;
        return new TransactionSummary(ts, l, pan, signatureData, receipt, stan, hash, batchId, amount, cardToken, signatureId, transactionId, expiry, duration, terminalId, currency, attempts, authCode, withTransaction);
    }
}
