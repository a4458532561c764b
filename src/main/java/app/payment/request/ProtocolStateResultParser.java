/*
 * Reads EMV_PROTOCOL_STATE and the optional EMV_CONVERSATION_RESULT from a response payload into a
 * ProtocolStateResult. A missing state ends in an IOException, and JSON errors are rethrown as
 * IOException "Syntax error".
 */
package app.payment.request;

import java.io.IOException;

import app.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProtocolStateResultParser implements ApiClient.ResponseParser<ProtocolStateResult> {
   @Override
   public ProtocolStateResult parse(JSONObject responsePayload) throws IOException {
      try {
         // Keeps the JSONException handler legal for the Java compiler
         if (false) {
            throw (JSONException) null;
         }
         String string = ResponseParsers.getJsonString(responsePayload, "EMV_PROTOCOL_STATE");
         if (string != null) {
            String protocolState = string;
            // No null check here: a missing conversation result is passed on as null.
            string = ResponseParsers.getJsonString(responsePayload, "EMV_CONVERSATION_RESULT");
            return new ProtocolStateResult(protocolState, string);
         } else {
            throw new IOException("EMV_PROTOCOL_STATE field is missed or null");
         }
      } catch (JSONException exception) {
         // Wraps the JSON error and keeps it as the cause.
         throw new IOException("Syntax error", exception);
      }
   }
}
