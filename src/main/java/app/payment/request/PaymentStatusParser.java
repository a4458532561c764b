/*
 * Turns the JSON reply for an ended payment into a GatewayClient. It throws an IOException when
 * either display line is absent, so the caller takes its failure path instead of showing a blank
 * line.
 */
package app.payment.request;

import java.io.IOException;

import app.network.ApiClient;

import org.json.JSONObject;

/**
 * Reads the display-text keys and result of an ended conversation; both lines are required.
 */
public final class PaymentStatusParser implements ApiClient.ResponseParser<GatewayClient> {
    @Override
    public GatewayClient parse(JSONObject responsePayload) throws IOException {
        String line1 = ResponseParsers.getJsonString(responsePayload, "LINE_1");
        if (line1 == null) {
            throw new IOException("LINE_1 field is missed or null");
        }
        String line2 = ResponseParsers.getJsonString(responsePayload, "LINE_2");
        if (line2 == null) {
            throw new IOException("LINE_2 field is missed or null");
        }
        // RESULT is passed on unchecked, so a reply without a result still parses.
        return new GatewayClient(line1, line2, ResponseParsers.getJsonString(responsePayload, "RESULT"));
    }
}
