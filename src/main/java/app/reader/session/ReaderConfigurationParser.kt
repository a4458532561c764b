/*
 * Parses a JSON response into a FeedbackViewModel. EMV_PROTOCOL_STATE is required. Software-update
 * status, PIN-bypass support and conversation context are optional. Records are gathered from the
 * EMV_COMMANDS string array and then from a single EMV_COMMAND, and each named command block is
 * turned into a Snapshot by CommandBlockParser. A missing state, a block without commands, or any
 * JSONException ends up as an IOException.
 */
package app.reader.session

import app.network.JsonResponseParser
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import card.reader.Record
import card.reader.Snapshot
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ReaderConfigurationParser : JsonResponseParser.Parser<FeedbackViewModel> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): FeedbackViewModel {
        try {
            // An absent key and an explicit JSON null are rejected alike.
            if (json.has("EMV_PROTOCOL_STATE") && !json.isNull("EMV_PROTOCOL_STATE")) {
                val emvState = json.getString("EMV_PROTOCOL_STATE")
                val data = mutableListOf<Record>()
                val blocks = mutableMapOf<String, Snapshot>()

                // An absent key means UpToDate; any value other than the two listed, such as
                // "NONE", maps to Unknown.
                val swUpdate: ReaderSoftwareUpdate = when (json.optString("READER_SOFTWARE_UPDATE", null)) {
                    null -> ReaderSoftwareUpdate.UpToDate
                    "AVAILABLE" -> ReaderSoftwareUpdate.Available
                    "NECESSARY" -> ReaderSoftwareUpdate.Necessary
                    else -> ReaderSoftwareUpdate.Unknown
                }

                // Presence is checked with has only, so a key holding null or a non-boolean value
                // makes getBoolean throw, which surfaces as the "Syntax error" IOException.
                val pinSupportParam: PinByPassSupported = if (json.has("SUPPORTS_PIN_BYPASS")) {
                    if (json.getBoolean("SUPPORTS_PIN_BYPASS")) PinByPassSupported.Supported else PinByPassSupported.NotSupported
                } else PinByPassSupported.Unknown

                val conversationContext: String? = if (json.has("CONVERSATION_CONTEXT") && !json.isNull("CONVERSATION_CONTEXT")) {
                    json.getString("CONVERSATION_CONTEXT")
                } else null

                // Array commands are added first and the single EMV_COMMAND last, so an array of
                // two plus a single command gives three records with the single one at the end.
                if (json.has("EMV_COMMANDS") && !json.isNull("EMV_COMMANDS")) {
                    val commands = json.getJSONArray("EMV_COMMANDS")
                    data.addAll((0 until commands.length()).map { commands.getString(it) }.map {
                        Record.Factory.INSTANCE.create(
                            it, true
                        )
                    })
                }

                if (json.has("EMV_COMMAND") && !json.isNull("EMV_COMMAND")) {
                    data.add(Record.Factory.INSTANCE.create(json.getString("EMV_COMMAND"), true))
                }

                // Each block is parsed in key order; an IOException from a block is not caught
                // below and aborts the whole parse.
                if (json.has("NAMED_COMMAND_BLOCKS") && !json.isNull("NAMED_COMMAND_BLOCKS")) {
                    val namedBlocks = json.getJSONObject("NAMED_COMMAND_BLOCKS")
                    namedBlocks.keys().asSequence()
                            .map { name -> name to namedBlocks.getJSONObject(name) }
                            .map(CommandBlockParser)
                            .forEach { blocks[it.first] = it.second }
                }

                // Empty data and an empty blocks map are valid results when no commands are
                // present.
                return FeedbackViewModel(data, blocks, emvState, conversationContext, swUpdate, pinSupportParam)
            } else {
                throw IOException("EMV_PROTOCOL_STATE field is missed or null")
            }
        } catch (error: JSONException) {
            // The JSONException is kept as the cause.
            throw IOException("Syntax error", error)
        }

    }

    /**
     * Declared as a Function1 so it can be passed directly to map over (name, block) pairs.
     */
    private object CommandBlockParser : Function1<Pair<String, JSONObject>, Pair<String, Snapshot>> {
        override fun invoke(p1: Pair<String, JSONObject>): Pair<String, Snapshot> {
            val name = p1.first
            val block = p1.second

            // A block without COMMANDS fails the whole response rather than being skipped.
            if (block.has("COMMANDS") && !block.isNull("COMMANDS")) {
                val data = mutableListOf<Record>()
                val recordList = block.getJSONArray("COMMANDS")
                // Block commands must be JSON objects, unlike top-level commands, which are
                // strings.
                data.addAll((0 until recordList.length()).map { recordList.getJSONObject(it) }.map {
                    Record.Factory.INSTANCE.fromJson(
                        it
                    )
                })
                // A per-block conversation context; it is null when the key is absent.
                val conversation = block.optString("CONVERSATION_CONTEXT", null)
                return name to Snapshot.SnapshotFactory.INSTANCE.create(data, conversation)
            } else {
                throw IOException("Commands are missed in named command $name block")
            }
        }
    }

}
