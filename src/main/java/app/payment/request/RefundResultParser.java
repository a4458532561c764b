/*
 * Turns a refund response into a RefundEntry that pairs the amount asked for, fixed at
 * construction, with the amount the response reports. AMOUNT and CARD_PAYMENT_UUID are required.
 * CARD_TYPE and MASKED_PAN become null when absent.
 */
package app.payment.request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;
import app.refund2.RefundEntry;

public final class RefundResultParser implements ApiClient.ResponseParser<RefundEntry> {

    private final long requestedAmount;

    public RefundResultParser(long j) {
        this.requestedAmount = j;
    }

    @Override // app.network.ApiClient.ResponseParser
    public RefundEntry parse(JSONObject jSONObject) throws IOException {
        try {
            long j = this.requestedAmount;
            // The reported amount is made positive, so -2500 and 2500 both give 2500. A missing or
            // non-numeric AMOUNT throws JSONException, which is wrapped below as an IOException.
            long abs = Math.abs(jSONObject.getLong("AMOUNT"));
            String jsonString = jSONObject.optString("CARD_PAYMENT_UUID", null);
            if (jsonString != null) {
                return new RefundEntry(j, abs, jsonString, jSONObject.optString("CARD_TYPE", null), jSONObject.optString("MASKED_PAN", null));
            }
            // This IOException is not a JSONException, so it passes the catch below unchanged.
            throw new IOException("CARD_PAYMENT_UUID field is missed or null");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
