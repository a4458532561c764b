/*
 * Turns a JSON response payload into a SignatureData holding the protocol state, the list of
 * card-reader commands and the conversation context. Commands come first from the EMV_COMMANDS
 * array, one Record per string in array order. When that array is absent they come from the single
 * EMV_COMMAND string. The two required text fields are checked next, and the commands after them,
 * so the IOException message names the first gap in that order. Any JSONException raised along the
 * way is rethrown as an IOException with the message "Syntax error".
 */
package app.payment.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.network.ApiClient;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;
import card.reader.Record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmvCommandsResponseParser implements ApiClient.ResponseParser<SignatureData> {
   @Override
   public SignatureData parse(JSONObject responsePayload) throws IOException {
      try {
         // A null result leaves commands null, which sends control to the single-command fallback
         // below.
         JSONArray jsonCommands = ResponseParsers.getJsonArray(responsePayload, "EMV_COMMANDS");
         List commands = null;
         if (jsonCommands != null) {
            // With n elements this yields indices 0 to n-1. An empty array gives no indices and so
            // an empty but non-null list, which skips the EMV_COMMAND fallback and passes the
            // final null check.
            Iterable indices = RangesKt.until(0, jsonCommands.length());
            // The size call only sets the starting capacity and puts no bound on how many strings
            // are added.
            ArrayList<String> commandStrings = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator indexIterator = indices.iterator();

            while (indexIterator.hasNext()) {
               // A JSONException from reading an element lands in the catch at the end and becomes
               // the "Syntax error" IOException.
               commandStrings.add(jsonCommands.getString(((IntIterator) indexIterator).nextInt()));
            }

            Collection records = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(commandStrings, 10));
            for (String commandString : commandStrings) {
               records.add(Record.Factory.create$default(Record.COMPANION, commandString, false, 2, null));
            }

            // Copies the records into the list handed to SignatureData.
            commands = CollectionsKt.toList(records);
         }

         // Falls back to the single-command field when no command list was read
         if (commands == null) {
            String command = ResponseParsers.getJsonString(responsePayload, "EMV_COMMAND");
            if (command != null) {
               Record record = Record.Factory.create$default(Record.COMPANION, command, false, 2, null);
               // If no Record is produced, commands stays null and the call ends in the
               // "EMV_COMMAND field is missed or null" IOException.
               if (record != null) {
                  commands = CollectionsKt.listOf(record);
               }
            }
         }

         String protocolState = ResponseParsers.getJsonString(responsePayload, "EMV_PROTOCOL_STATE");
         if (protocolState == null) {
            throw new IOException("EMV_PROTOCOL_STATE field is missed or null");
         }

         String context = ResponseParsers.getJsonString(responsePayload, "CONVERSATION_CONTEXT");
         if (context == null) {
            throw new IOException("CONVERSATION_CONTEXT field is missed or null");
         }

         if (commands == null) {
            throw new IOException("EMV_COMMAND field is missed or null");
         }

         return new SignatureData(protocolState, commands, context);
      } catch (JSONException exception) {
         // The JSONException is kept as the cause.
         throw new IOException("Syntax error", exception);
      }
   }
}
