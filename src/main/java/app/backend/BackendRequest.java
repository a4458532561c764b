package app.backend;

import app.network2.CommandOptions;
import card.reader.Record;

/**
 * Holds a reader command together with its backend conversation context.
 */
public final class BackendRequest
{
    private final long timestamp;
    private final String context;
    /**
     * One reader command; the reset device path always passes the first and only snapshot entry.
     */
    private final Record command;
    private final CommandOptions client;

    /**
     * Constructs a new BackendRequest.
     *
     * @param timestamp The timestamp of the request.
     * @param context   The context of the request.
     * @param command   The command to be executed.
     * @param client    The command options.
     */
    public BackendRequest(long timestamp,
                          String context,
                          Record command,
                          CommandOptions client)
    {
        // This stored value is what getTimeout returns; ReaderManager fills it from the protocol
        // state timestamp.
        this.timestamp = timestamp;
        this.context = context;
        this.command = command;
        // The command options come from NetworkMonitor defaults in ReaderManager, and
        // getBackendApi returns them.
        this.client = client;
    }

    /**
     * Returns the context of the request.
     *
     * @return The context of the request.
     */
    public final String getContext()
    {
        return context;
    }

    /**
     * Returns the command to be executed.
     *
     * @return The command to be executed.
     */
    public final Record getCommand()
    {
        return command;
    }

    /**
     * Returns the command options.
     *
     * @return The command options.
     */
    public final CommandOptions getBackendApi()
    {
        return client;
    }

    /**
     * Returns the timestamp of the request.
     *
     * @return The timestamp of the request.
     */
    public final long getTimeout()
    {
        return timestamp;
    }
}
