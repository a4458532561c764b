package app.backend;

import java.util.LinkedHashMap;
import java.util.Map;

import app.network2.FlowType;
import app.network2.NetworkMonitor;
import app.platform.Logger2;
import app.update.UpdateResult;
import app.scheduler.Scheduler;
import app.state2.StateListener;
import app.text.TagFormatter;
import card.reader.DatecsVersion;
import card.reader.PaymentRequestFactory;
import card.reader.ReaderListener;
import card.reader.ScreenState;
import card.reader.Snapshot;
import card.reader.StateMachine;
import app.reader.session.ErrorInfo;
import app.update.ReaderSoftwareUpdate;

/**
 * Keeps a session for every registered Datecs reader.
 *
 * @property appConfig        The [NetworkMonitor]
 * @property storage        The [PaymentRequestFactory]
 * @property logger         The [Scheduler]
 * @property readers        A map of readers.
 */
public final class ReaderManager implements ReaderListener
{
    private final NetworkMonitor appConfig;
    private final PaymentRequestFactory storage;
    private final Scheduler logger;
    private final Map<String, ReaderSession> readers;

    /**
     * Constructs a new ReaderManager.
     *
     * @param appConfig The network monitor passed to each session.
     * @param storage   The factory used to resolve error messages.
     * @param logger    The scheduler passed to each session on connect.
     */
    public ReaderManager(NetworkMonitor appConfig, PaymentRequestFactory storage, Scheduler logger)
    {
        this.appConfig = appConfig;
        this.storage = storage;
        this.logger = logger;
        this.readers = new LinkedHashMap<>();
    }

    /**
     * Registers a session for a Datecs reader; other readers are ignored.
     *
     * @param tag   The tag of the reader.
     * @param name  The model of the reader.
     * @param state The state of the reader.
     */
    @Override
    public void onEvent(String tag, DatecsVersion name,
                        StateMachine state)
    {
        // Only the three listed reader versions get a session; events from other models return
        // before any locking.
        if (name != DatecsVersion.DatecsV1 && name != DatecsVersion.DatecsV2 && name != DatecsVersion.DatecsTouchV1)
            return;

        if (state == null)
            return;

        final ReaderSession clientApi;

        // Check and insert happen under one lock, so two events for the same tag cannot both
        // register.
        synchronized (this)
        {
            // A second registration for a tag without an onError in between is treated as a
            // programming error.
            if (readers.containsKey(tag))
                throw new AssertionError("Reader with tag '" + tag + "' already registered");

            clientApi = new ReaderSession(appConfig, state, storage);

            readers.put(tag, clientApi);
        }

        // Connecting happens outside the lock, so the session registers with the reader state
        // without holding the manager's monitor.
        clientApi.connect(logger);
    }

    /**
     * Removes the session of the reader with the given tag.
     *
     * @param tag The tag of the reader.
     */
    @Override
    public void onError(String tag)
    {
        final ReaderSession reader;

        synchronized (this)
        {
            // Removal happens under the lock; a tag that was never registered, or was already
            // removed, yields null and is ignored.
            reader = readers.remove(tag);
        }

        // Disconnect runs outside the lock, mirroring connect in onEvent.
        if (reader != null)
            reader.disconnect();
    }

    /**
     * Reacts to reset device and software update states of one reader.
     */
    public static final class ReaderSession implements StateListener<ScreenState>
    {

        private final NetworkMonitor config;
        private final StateMachine reader;
        private final PaymentRequestFactory storage;

        private final void handleResetDevice(final BackendMessage.ResetDeviceResponse event)
        {
            // The payload count is the index of the next command: with 3 commands and 2 payloads,
            // command 2 is sent; once the counts match, the reset step follows.
            int index = event.getPayloads().size();

            if (index < event.getCommands().size())
            {
                reader.accept(new UpdateOutcome.CommandOutcome(event.getCommands().get(index).getBuilder()));
            } else
            {
                // Reset uses the named snapshot "RESET_DEVICE"; a missing or empty one is reported
                // as an error outcome rather than thrown.
                final Snapshot snapshot = event.getProtocolState().getSnapshots().get("RESET_DEVICE");

                if (snapshot == null || snapshot.getEntries().isEmpty())
                {
                    LogTags.logger(Logger2.Companion).warn("Missing reset device named command", null);
                    String message = storage.getString(PaymentRequestFactory.ResourceCategory.Account, TagFormatter.DEFAULT);


                    reader.accept(new UpdateOutcome.ResponseOutcome(ErrorInfo.EmptyResetDeviceCommand, message));

                } else
                {
                    // More than one entry breaks the rule that the reset named command is a single
                    // command.
                    if (snapshot.getEntries().size() > 1)
                        throw new AssertionError("Enforced by backend that reset named command will always be only one command");

                    String context = event.getContext();

                    // Timestamp comes from the protocol state, context from the event, and the
                    // single snapshot entry is the command.
                    BackendRequest request = new BackendRequest(
                            event.getProtocolState().getTimestamp(),
                            context,
                            snapshot.getEntries().get(0),
                            config.connectCardPayment(FlowType.Payment));

                    // The payloads gathered so far travel with the request.
                    UploadState.Preparing input = new UploadState.Preparing(event.getPayloads(), request);

                    reader.accept(new UpdateOutcome.FailureOutcome(input));
                }
            }
        }

        private final void handleSoftwareUpdate(final BackendMessage.SoftwareUpdateResponse event)
        {
            // Only Available or Necessary look for commands; any other value ends with NoUpdate.
            if (event.getProtocolState().getSoftwareUpdate() == ReaderSoftwareUpdate.Available ||
                    event.getProtocolState().getSoftwareUpdate() == ReaderSoftwareUpdate.Necessary)
            {
                final Snapshot snapshot = event.getProtocolState().getSnapshots().get("SOFTWARE_UPDATE");

                if (snapshot == null || snapshot.getEntries().isEmpty())
                {
                    LogTags.logger(Logger2.Companion).warn("Missing software update named command", null);
                    String message = storage.getString(PaymentRequestFactory.ResourceCategory.Account, TagFormatter.DEFAULT);

                    reader.accept(new UpdateOutcome.ResponseOutcome(ErrorInfo.EmptySoftwareUpdateCommand, message));
                } else
                {
                    String context = snapshot.getContext();

                    // Unlike the reset path, software update takes its context from the snapshot,
                    // and a null one is an error.
                    if (context == null)
                    {
                        String message = storage.getString(PaymentRequestFactory.ResourceCategory.Account, TagFormatter.DEFAULT);

                        reader.accept(new UpdateOutcome.ResponseOutcome(ErrorInfo.EmptyContext, message));
                    } else
                    {
                        reader.accept(new UpdateOutcome.CommandsOutcome(context, snapshot.getEntries()));
                    }
                }
            } else
            {
                reader.accept(new UpdateOutcome.FailureOutcome(UpdateResult.NoUpdate.INSTANCE));
            }
        }

        /**
         * Handles state changes.
         *
         * @param state The new state.
         */
        @Override
        public void onChanged(ScreenState state)
        {
            // A state implementing both interfaces is handled as a software update only; other
            // states are ignored.
            if (state instanceof BackendMessage.SoftwareUpdateResponse)
            {
                handleSoftwareUpdate((BackendMessage.SoftwareUpdateResponse)state);
            } else if (state instanceof BackendMessage.ResetDeviceResponse)
            {
                handleResetDevice((BackendMessage.ResetDeviceResponse)state);
            }
        }

        /**
         * Constructs a new ReaderSession.
         *
         * @param config The [NetworkMonitor]
         * @param reader The [StateMachine]
         * @param storage The [PaymentRequestFactory]
         */
        public ReaderSession(NetworkMonitor config, StateMachine reader, PaymentRequestFactory storage)
        {
            this.config = config;
            this.reader = reader;
            this.storage = storage;
        }

        /**
         * Registers this session with the reader state.
         *
         * @param logger The Scheduler object.
         */
        public final void connect(Scheduler logger)
        {
            // Registers with the reader's current state object; disconnect leaves whatever
            // getState returns at that time.
            reader.getState().addListener(this, logger);
        }

        /**
         * Unregisters this session from the reader state.
         */
        public final void disconnect()
        {
            reader.getState().removeListener(this);
        }
    }
}
