package app.payment.request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import parsing.ResponseParser.ParsedResponse;
import app.payment.TransactionInfo;
import app.refund2.RefundEntry;

public final class ResponseParsers {

    /**
     * Copies every field into a new TransactionInfo with these changes: the given reader id goes
     * in the slot after the transaction id, the two flags after isOffline become false, and the
     * attempts slot is passed null (the app name in stan stays: the host gets it after a signature).
     */
    public static final TransactionInfo copyWithReaderId(TransactionInfo transactionInfo, String str) {
        // Every field is copied in the constructor's order; the reader id replaces readerId and
        // retained, approved and attempts start from their defaults.
        return new TransactionInfo(transactionInfo.getOrderId(), str, transactionInfo.getTimestamp(), transactionInfo.getOffline(), false, false, transactionInfo.getChannel(), transactionInfo.getLocation(), transactionInfo.getSignatureId(), transactionInfo.getAuthCode(), transactionInfo.getMerchantId(), transactionInfo.getPan(), transactionInfo.getSignatureData(), transactionInfo.getReceipt(), transactionInfo.getStan(), transactionInfo.getHash(), transactionInfo.getBatchId(), transactionInfo.getAmount(), transactionInfo.getCardToken(), transactionInfo.getTransactionId(), transactionInfo.getSignature(), transactionInfo.getResultCode(), transactionInfo.getStatusText(), transactionInfo.getNote(), transactionInfo.getExpiry(), transactionInfo.getDuration(), transactionInfo.getTerminalId(), transactionInfo.getCurrency(), null, transactionInfo.getFailure());
    }

    public static final JSONArray getJsonArray(JSONObject jSONObject, String str) {
        return readArray(jSONObject, str);
    }

    public static final String getJsonString(JSONObject jSONObject, String str) {
        return readString(jSONObject, str);
    }

    private static final JSONArray readArray(JSONObject jSONObject, String str) {
        // Returns null when the key is missing or the value is not an array.
        return jSONObject.optJSONArray(str);
    }

    private static final String readString(JSONObject jSONObject, String str) {
        // A missing key gives null, not an empty string, so callers test for null.
        return jSONObject.optString(str, null);
    }

    public static final RefundEntry requestRefundResult(ParsedResponse apiClient, long j) throws IOException {
        // j is the requested amount; it passes through the parser into the RefundEntry unchanged.
        return apiClient.read(new RefundResultParser(j));
    }

    public static final CardPaymentUuid requestCardPaymentUuid(ParsedResponse apiClient) throws IOException {
        // Each request method runs one call with a fresh parser. An IOException from the client or
        // the parser propagates to the caller.
        return apiClient.read(new CardPaymentUuidParser());
    }

    public static final TransactionInfo requestTransaction(ParsedResponse apiClient) throws IOException {
        return apiClient.read(new TransactionInfoParser());
    }

    public static final SignatureData requestSignatureData(ParsedResponse apiClient) throws IOException {
        return apiClient.read(new EmvCommandsResponseParser());
    }

    public static final GatewayClient requestPaymentStatus(ParsedResponse apiClient) throws IOException {
        return apiClient.read(new PaymentStatusParser());
    }

    public static final ProtocolStateResult requestReceipt(ParsedResponse apiClient) throws IOException {
        return apiClient.read(new ProtocolStateResultParser());
    }
}
