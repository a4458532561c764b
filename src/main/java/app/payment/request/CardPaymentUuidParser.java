/*
 * Reads CARD_PAYMENT_UUID from a response object into a CardPaymentUuid, failing with an
 * IOException when the field cannot be read.
 */
package app.payment.request;

import java.io.IOException;

import org.json.JSONObject;

import app.network.ApiClient;

public final class CardPaymentUuidParser implements ApiClient.ResponseParser<CardPaymentUuid> {


    @Override
    public CardPaymentUuid parse(JSONObject jSONObject) throws IOException {
        // A non-string value such as a number comes back as its text, while a missing key yields
        // null.
        String fieldValue = jSONObject.optString("CARD_PAYMENT_UUID", null);
        if (fieldValue != null) {
            return new CardPaymentUuid(fieldValue);
        }
        throw new IOException("CARD_PAYMENT_UUID field is missed or null");
    }
}
