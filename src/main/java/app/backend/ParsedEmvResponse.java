package app.backend;

import java.util.List;

import card.reader.Record;

/**
 * Represents an EMV response parsed from a backend.
 *
 * @property commands The list of commands.
 * @property state The protocol state.
 * @property context The context of the conversation.
 */
public final class ParsedEmvResponse
{
    private final List<Record> commands;
    private final String state, context;

    /**
     * Constructs a new ParsedEmvResponse instance with the given commands, state and context.
     *
     * @param commands The list of commands.
     * @param state The protocol state.
     * @param context The context of the conversation.
     */
    public ParsedEmvResponse(List<? extends Record> commands,
                             String state, String context)
    {
        // The list is shared, not copied; EmvResponseParser passes a fresh list, possibly empty.
        this.commands = (List<Record>)commands;
        this.state = state;
        // Context may be null when the response had no conversation context; the state is never
        // null when it comes from the parser.
        this.context = context;
    }

    /**
     * Returns the list of commands.
     *
     * @return The list of commands.
     */
    public final List<Record> getCommands()
    {
        return commands;
    }

    /**
     * Returns the context of the conversation.
     *
     * @return The context of the conversation.
     */
    public final String getConversationContext()
    {
        return context;
    }

    /**
     * Returns the protocol state.
     *
     * @return The protocol state.
     */
    public final String getProtocolState()
    {
        return state;
    }
}
