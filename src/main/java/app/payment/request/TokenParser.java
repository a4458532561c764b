/*
 * Reads the RESULT field of a response into a Token and throws an IOException when the field is
 * missing; a non-string value becomes its text form.
 */
package app.payment.request;

import java.io.IOException;

import org.json.JSONObject;

import app.network.ApiClient;
import app.refund2.Token;

public final class TokenParser implements ApiClient.ResponseParser<Token> {
    @Override
    public Token parse(JSONObject jSONObject) throws IOException {
        String jsonString = jSONObject.optString("RESULT", null);
        if (jsonString != null) {
            return new Token(jsonString);
        }
        throw new IOException("RESULT field is missed or null");
    }
}
