package app.payment.request;

import java.io.IOException;

import app.network.ApiClient;
import app.payment.PaymentReference;
import app.payment.TransactionInfo;

import org.json.JSONObject;

/**
 * Reads an approved payment: CARD_PAYMENT_UUID is required; the payment's details are read under
 * the names the host gets them by (PaymentFlow.PaymentArguments, through TransactionMapper), and
 * the payment's references come back under REFERENCES.
 */
public final class TransactionInfoParser implements ApiClient.ResponseParser<TransactionInfo> {
    @Override
    public TransactionInfo parse(JSONObject payload) throws IOException {
        String uuid = ResponseParsers.getJsonString(payload, "CARD_PAYMENT_UUID");
        if (uuid == null) {
            throw new IOException("CARD_PAYMENT_UUID field is missed or null");
        }
        PaymentReference references = PaymentReference.Companion.fromJson(payload.optJSONObject("REFERENCES"));
        // Each detail lands in the TransactionInfo slot that TransactionMapper hands on as that
        // PaymentArguments member; a missing text is empty (only the e-mail address may be null).
        // The fourth flag sends the payment to the signature step (TransactionReaderRegistry):
        // the backend's SIGNATURE_REQUIRED, the sixth false (no signature taken yet).
        return new TransactionInfo(
                uuid, null, payload.optLong("TIMESTAMP", System.currentTimeMillis()), payload.optBoolean("SIGNATURE_REQUIRED"), false, false,
                null, null,
                payload.optString("LAST_TRANSACTION_NUMBER", ""),
                payload.optString("AUTHORIZATION_CODE", ""),
                null,
                payload.optString("CARD_LAST_4_DIGITS", ""),
                payload.optString("CARD_BRAND", ""),
                payload.optString("APP_ID", ""),
                payload.optString("APP_NAME", ""),
                payload.optString("CARD_HOLDER_NAME", ""),
                ResponseParsers.getJsonString(payload, "EMAIL_ADDRESS"),
                payload.optString("TERMINAL_FIRMWARE", ""),
                payload.optString("UPDATED_TO_LATEST_FIRMWARE", ""),
                payload.optString("TRANSACTION_NUMBER", ""),
                null, null, null, null,
                payload.optLong("PRODUCT_AMOUNT"),
                payload.optInt("TERMINAL_NUMBER"),
                payload.optString("TERMINAL_MODEL", ""),
                payload.optString("CURRENCY_CODE", ""),
                null,
                references);
    }
}
