/*
 * Copies a TransactionInfo into a TransactionSummary, returned as PaymentFlow.PaymentArguments,
 * passing most fields through unchanged. One value is derived: a gratuity amount read as text from
 * the info's PaymentReference.
 */
package app.payment;

final public class TransactionMapper {
    final public static PaymentFlow.PaymentArguments mapTransaction(TransactionInfo transactionInfo) {
        Long l;
        long ts = transactionInfo.getTimestamp();
        // The gratuity stays null when there is no reference, no "gratuityAmount" field, or text
        // that Long.parseLong rejects. "1250" gives 1250, while "12.50", "" or a value past
        // Long.MAX_VALUE throw NumberFormatException and become null.
        try {
            PaymentReference failure = transactionInfo.getFailure();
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
        String pan = transactionInfo.getPan();
        String signatureData = transactionInfo.getSignatureData();
        String receipt = transactionInfo.getReceipt();
        String stan = transactionInfo.getStan();
        String hash = transactionInfo.getHash();
        String batchId = transactionInfo.getBatchId();
        String amount = transactionInfo.getAmount();
        String cardToken = transactionInfo.getCardToken();
        String signatureId = transactionInfo.getSignatureId();
        String transactionId = transactionInfo.getTransactionId();
        long expiry = transactionInfo.getExpiry();
        int duration = transactionInfo.getDuration();
        String terminalId = transactionInfo.getTerminalId();
        String currency = transactionInfo.getCurrency();
        Integer attempts = transactionInfo.getAttempts();
        String authCode = transactionInfo.getAuthCode();
        PaymentReference failure2 = transactionInfo.getFailure();
        // A present reference is passed through withTransaction with transactionInfo; a missing one stays null.
        PaymentReference withTransaction = failure2 != null ? failure2.withTransaction(transactionInfo) : null;
        // Argument order must match the TransactionSummary constructor: the timestamp comes first
        // and the parsed gratuity second.
        return new TransactionSummary(ts, l, pan, signatureData, receipt, stan, hash, batchId, amount, cardToken, signatureId, transactionId, expiry, duration, terminalId, currency, attempts, authCode, withTransaction);
    }
}
