/*
 * Turns one backend JSON reply into a ParsedEmvResponse. The protocol state is required. Commands
 * are taken first from the EMV_COMMANDS array and then from the single EMV_COMMAND field. The
 * conversation context is optional. Every JSON access error comes out as an IOException, so
 * callers deal with only one checked exception type.
 */
package app.backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.JsonResponseParser;
import card.reader.Record;

/**
 * Represents an EMV response parser.
 */
public final class EmvResponseParser implements JsonResponseParser.Parser<ParsedEmvResponse>
{
    /**
     * Parses the given JSON object.
     *
     * @param obj The JSON object.
     * @return The parsed ParsedEmvResponse object.
     * @throws IOException If the protocol state is missing or the JSON is malformed.
     */
    @Override
    public ParsedEmvResponse parse(JSONObject obj) throws IOException
    {
        try
        {
            // A key that is absent and a key holding JSON null are both rejected, so the protocol
            // state passed on is never null.
            if (!obj.has("EMV_PROTOCOL_STATE") || obj.isNull("EMV_PROTOCOL_STATE"))
            {
                throw new IOException("EMV_PROTOCOL_STATE field is missed or null");
            }

            String protocolState = obj.getString("EMV_PROTOCOL_STATE");
            // Stays null unless CONVERSATION_CONTEXT holds a value.
            String conversationContext = null;

            // Starts empty and is always returned, so a reply without commands yields an empty
            // list rather than null.
            List<Record> commands = new ArrayList<>();

            if (obj.has("EMV_COMMANDS") && !obj.isNull("EMV_COMMANDS"))
            {
                JSONArray array = obj.getJSONArray("EMV_COMMANDS");

                List<String> commandList = new ArrayList<>();

                // Walks the indices from 0 up to array.length() - 1; a wrong-typed element throws
                // a JSONException, which is wrapped below.
                for (int idx : RangesKt.until(0, array.length()))
                {
                    commandList.add(array.getString(idx));
                }

                List<Record> cmds = new ArrayList<>();

                for (String t : commandList)
                {
                    cmds.add(Record.Factory.create$default(Record.COMPANION, t, false, 2, null));
                }

                // Appends the converted array entries to commands in array order.
                CollectionsKt.toCollection((List<Record>)cmds, (Collection<Record>)commands);
            }

            // The single command goes after any array entries. For example, EMV_COMMANDS ["A","B"]
            // with EMV_COMMAND "C" gives the commands A, B, C.
            if (obj.has("EMV_COMMAND") && !obj.isNull("EMV_COMMAND"))
            {
                commands.add(Record.Factory.create$default(Record.COMPANION, obj.getString("EMV_COMMAND"), false, 2, null));
            }

            if (obj.has("CONVERSATION_CONTEXT") && !obj.isNull("CONVERSATION_CONTEXT"))
                conversationContext = obj.getString("CONVERSATION_CONTEXT");

            return new ParsedEmvResponse(commands, protocolState, conversationContext);

        } catch (JSONException e)
        {
            // Keeps the JSONException as the cause, so the exact failing field can still be found.
            throw new IOException("Syntax error", e);
        }
    }
}
