package app.backend;

import java.util.List;

import app.update.ConfigurationResult;
import card.reader.Record;
import card.reader.ScreenState;

/**
 * Reader states that carry a backend protocol state.
 */
public interface BackendMessage extends ScreenState.WritingState
{
    public abstract ConfigurationResult getProtocolState();

    /**
     * Reset device response.
     */
    public interface ResetDeviceResponse extends BackendMessage
    {
        public abstract List<Record> getCommands();

        /**
         * Payloads collected so far; ReaderManager compares their count with getCommands to find
         * the next command to send.
         */
        public abstract List<byte[]> getPayloads();

        public abstract String getContext();
    }

    /**
     * Software update response.
     */
    public interface SoftwareUpdateResponse extends BackendMessage
    {
    }
}
