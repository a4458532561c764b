/*
 * Runs reader software updates for card readers of the three Datecs models that onEvent accepts,
 * with one session per reader tag. Each session listens to network connectivity, login state and
 * the reader's own state machine. The first two keep a SessionState of reachability and
 * authorization. Each reader state change goes to a handler that reads that SessionState and
 * pushes the next PaymentState or command to the reader. Update data is fetched through the
 * reader's CommandOptions and stored in UpdateStore under the reader tag, where it is reused when
 * its tag matches the request. attach starts the listening, and detach stops it and cancels the
 * reboot timeout.
 */
package app.backend

import app.auth.LoginState
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.CommandOptions
import app.network2.NetworkMonitor
import app.platform.DeviceInfo
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.reader.UpdatingCommand
import app.statemachine.ReaderState.BaseState.Ready
import app.statemachine.ReaderState.BaseState.UpdateApplying
import app.statemachine.ReaderState.BaseState.UpdateBatch
import app.statemachine.ReaderState.BaseState.UpdateRebooting
import app.statemachine.ReaderState.BaseState.UpdateStarted
import storage.Update
import storage.UpdateStore
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import app.backend.Failure2 as UpdateReaderError
import java.util.concurrent.TimeUnit

/**
 * Registry of per-reader sessions keyed by tag: onEvent creates and attaches a session, and
 * onError detaches and forgets it. The map is only touched while holding the instance lock.
 */
class ReaderUpdateManager(
    private val updateStore: UpdateStore,
    private val readerEvents: NetworkMonitor,
    private val config: UserAgentInfo,
    private val appInfo: DeviceInfo,
    private val sessionInfo: StateHolder,
    private val loginState: StateFlow<LoginState>,
    private val scheduler: Scheduler,
) : ReaderListener {

    private val sessions: MutableMap<String, ReaderSession> = mutableMapOf()

    override fun onEvent(tag: String, version: DatecsVersion?, output: StateMachine?) {
        // Readers without a state machine, or of any other model including a null version, are
        // ignored. No session exists for them, so a later onError for their tag finds nothing.
        if (output == null || version != DatecsVersion.DatecsV1 && version != DatecsVersion.DatecsV2 && version != DatecsVersion.DatecsTouchV1) {
            return
        }
        // The duplicate check and the insert share one lock, so two events for the same tag cannot
        // both register. A second registration without an onError in between fails with
        // AssertionError. attach runs after the lock is released.
        val session = synchronized(this) {
            if (sessions.contains(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderSession(
                tag, output, updateStore, readerEvents, config, appInfo, sessionInfo, loginState, scheduler
            ).also {
                sessions[tag] = it
            }
        }
        session.attach()
    }

    override fun onError(tag: String) {
        // Removal happens under the lock and detach runs outside it. An unknown tag yields null,
        // and nothing is detached.
        synchronized(this) {
            sessions.remove(tag)
        }?.detach()
    }

    /**
     * Per-reader update flow driven by the reader's state machine: each state it reports is
     * handled here, and the reply goes back through output.accept.
     */
    class ReaderSession(
        private val tag: String,
        private val output: StateMachine,
        private val updateStore: UpdateStore,
        private val readerEvents: NetworkMonitor,
        private val config: UserAgentInfo,
        private val appInfo: DeviceInfo,
        private val sessionInfo: StateHolder,
        private val loginState: StateFlow<LoginState>,
        private val scheduler: Scheduler,
    ) {

        private class ReaderEventListener(
            private val session: ReaderSession
        ) : StateListener<ScreenState> {

            override fun onChanged(value: ScreenState) {
                with(session) {
                    // Any state other than rebooting cancels the 120 s Closed timeout, so that
                    // timeout fires only while the reader stays in UpdateRebooting.
                    if (value !is UpdateRebooting) {
                        scheduler.cancel(rebootTaskTag)
                    }
                    // update serves here only to read the current SessionState. The lambda always
                    // returns it unchanged, and the handlers act by side effect.
                    stateStore.update { currentState ->
                        when (value) {
                            is UpdateStarted -> {
                                handleConnectionState(currentState, value)
                            }
                            is UpdateBatch -> {
                                handleReadingState(value)
                            }
                            is UpdateRebooting -> {
                                startUpdateRequest(currentState, value)
                            }
                            is UpdateApplying -> {
                                onWaiting(value)
                            }
                            is Ready -> {
                                startUpdate(value)
                            }
                            else -> {
                                // Do nothing any other state
                            }
                        }
                        currentState
                    }
                }
            }
        }

        private val stateStore = MutableStateFlow.create<SessionState>(
            // Starts as reachable and not authorized until the listeners report otherwise
            SessionState.Reachable(authorized = false)
        )

        /**
         * Only reachability changes here, and Unknown counts as unreachable. The authorized flag
         * is carried over from the current state.
         */
        private val connectionListener = object : StateListener<NetworkMonitor.ConnectionState> {
            override fun onChanged(value: NetworkMonitor.ConnectionState) {
                stateStore.update { current ->
                    when (value) {
                        is NetworkMonitor.ConnectionState.UnknownState, is NetworkMonitor.ConnectionState.DisconnectedState -> {
                            SessionState.Unreachable(current.authorized)
                        }
                        is NetworkMonitor.ConnectionState.ConnectedState -> {
                            SessionState.Reachable(current.authorized)
                        }
                    }
                }
            }
        }

        /**
         * Only LOGGED_IN counts as authorized, and reachability is kept. Example:
         * Unreachable(true) followed by a logout becomes Unreachable(false).
         */
        private val loginListener = object : StateListener<LoginState> {
            override fun onChanged(value: LoginState) {
                val loggedIn = value == LoginState.LOGGED_IN
                stateStore.update { current ->
                    when (current) {
                        is SessionState.Unreachable -> SessionState.Unreachable(loggedIn)
                        is SessionState.Reachable -> SessionState.Reachable(loggedIn)
                    }
                }
            }
        }

        private val readerEventListener = ReaderEventListener(this)
        private val logger = Logger2.readerUpdater.withTag(tag)
        /**
         * Scheduler keys are derived from the reader tag, so the tasks of different readers do not
         * cancel each other.
         */
        private val rebootTaskTag = "reboot-task-$tag"
        private val batchDelayTaskTag = "batch-delay-task-$tag"

        /**
         * Registers the three listeners on the scheduler, with the reader's state listener
         * registered last.
         */
        fun attach() {
            readerEvents.state.addListener(connectionListener, scheduler)
            loginState.addListener(loginListener, scheduler)
            output.state.addListener(readerEventListener, scheduler)
        }

        /**
         * Unregisters the same three listeners and cancels a pending reboot timeout.
         */
        fun detach() {
            readerEvents.state.removeListener(connectionListener)
            loginState.removeListener(loginListener)
            output.state.removeListener(readerEventListener)
            scheduler.cancel(rebootTaskTag)
        }

        /**
         * Sends the reader its next command. The number of files received so far is the index of
         * the next record: with 3 records and 1 file, records[1] goes out as Failed. Once the file
         * count reaches the record count, the request's own command is sent as Error instead. A
         * status other than InProgress throws.
         */
        private fun handleReadingState(value: UpdateBatch) {
            val status = value.reader.result
            if (status !is UploadState.InProgress) {
                throw AssertionError("Not expected status [$status] for current state $value")
            }
            val processed = status.files.size
            if (processed < status.records.size) {
                val command = status.records[processed]
                val builder = command.getBuilder()
                if (value.config.model == DatecsVersion.DatecsV2) {
                    // DatecsV2 readers get the next command after a short delay
                    scheduler.cancel(batchDelayTaskTag)
                    scheduler.postDelayed(batchDelayTaskTag, 750, TimeUnit.MILLISECONDS) {
                        output.accept(PaymentState.Failed(builder))
                    }
                } else {
                    output.accept(PaymentState.Failed(builder))
                }
            } else {
                val builder = status.request.command.getBuilder()
                output.accept(PaymentState.Error(builder))
            }
        }

        /**
         * Fetches update commands for a preparing reader, or reports to the reader why it cannot.
         */
        private fun requestUpdate(
            sessionState: SessionState,
            state: UpdateStarted,
            preparing: UploadState.Preparing
        ) {
            // The request timeout, as text, is the tag a stored Update must carry. This local
            // shadows the reader tag, and the same value is passed to the callback as readerTag. A
            // stored result therefore matches a later request with the same timeout.
            val tag = preparing.request.timeout.toString()
            // The store is read before connectivity and login are checked, so a matching stored
            // update is served even while offline or logged out.
            val entry = updateStore.get(this.tag)
            if (entry != null && entry.tag == tag) {
                val progress = preparing.request
                val request = BackendRequest(progress.timeout, entry.key, progress.command, progress.backendApi)
                output.accept(PaymentState.Loaded(entry.pages, request))
                return
            }
            // Without a stored match, an unreachable session reports NetworkError and an
            // unauthorized one reports AuthRequired. No request is sent in either case.
            when (sessionState) {
                is SessionState.Unreachable -> {
                    output.accept(PaymentState.Ready(UpdateReaderError.NetworkError))
                    return
                }
                else -> {
                    if (!sessionState.authorized) {
                        output.accept(PaymentState.Ready(UpdateReaderError.AuthRequired))
                        return
                    }
                }
            }
            val builder = RequestBuilder.factory.create(
                config, appInfo, sessionInfo.config
            ).withConversationContext(preparing.request.context)
                .withResponsePayloads(preparing.files)
                .withProtocolState("RESPONSE_FROM_READER")
                .withReaderSerialNumber(state.config.serialNumber)
            // On success the callback stores the update and sends Idle. Every failure sends Ready
            // with the error.
            sendRequest(
                preparing.request.backendApi,
                builder,
                UpdateResponseCallback(
                    logger = logger,
                    successListener = ::onRequestSucceed,
                    errorListener = ::onRequestFailed,
                    readerTag = tag
                )
            )
        }

        /**
         * The reboot timeout is posted before any connectivity check. Unless the reader leaves the
         * rebooting state or the session is detached first, Closed reaches the reader after 120 s
         * whether or not a request is sent.
         */
        private fun startUpdateRequest(
            sessionState: SessionState,
            state: UpdateRebooting,
        ) {
            val status = state.reader.result
            if (status !is UploadState.InProgress) {
                throw AssertionError("Not expected status [$status] for current state $state")
            }
            scheduler.postDelayed(rebootTaskTag, 120, TimeUnit.SECONDS) {
                output.accept(PaymentState.Closed)
            }
            // Unlike requestUpdate, the response here is only logged: nothing is stored or sent
            // back. An offline or unauthorized session sends no request and reports no error.
            when (sessionState) {
                is SessionState.Unreachable -> {
                    // No request is sent without connectivity
                }
                else -> {
                    if (sessionState.authorized) {
                        val builder = RequestBuilder.factory.create(
                            config, appInfo, sessionInfo.config
                        ).withConversationContext(status.request.context)
                            .withResponsePayloads(status.files)
                            .withProtocolState("RESPONSE_FROM_READER")
                            .withReaderSerialNumber(state.config.serialNumber)
                        sendRequest(status.request.backendApi, builder, HttpLogCallback(logger))
                    }
                }
            }
        }

        /**
         * The update is stored under the reader tag before Idle is sent, so a later preparing
         * request with the same timeout is served from the store.
         */
        private fun onRequestSucceed(update: Update) {
            updateStore.put(tag, update)
            output.accept(PaymentState.Idle)
        }

        /**
         * A preparing reader needs update data, and a reader already in progress is told the
         * update is unavailable. Any other status throws.
         */
        private fun handleConnectionState(sessionState: SessionState, state: UpdateStarted) {
            val status = state.reader.result
            when (status) {
                is UploadState.Preparing -> {
                    requestUpdate(sessionState, state, status)
                }
                is UploadState.InProgress -> {
                    onIdle()
                }
                else -> {
                    throw AssertionError("Not expected status [$status] for current state $state")
                }
            }
        }

        /**
         * An idle reader whose update has been fetched with its configuration (the request to the
         * backend prepared) is switched to updating; the states above then run the update.
         */
        private fun startUpdate(state: Ready) {
            if (state.reader.result is UploadState.Preparing) {
                output.accept(UpdatingCommand(""))
            }
        }

        private fun onWaiting(state: UpdateApplying) {
            output.accept(PaymentState.Busy)
        }

        private fun onIdle() {
            output.accept(PaymentState.Unavailable)
        }

        private fun onRequestFailed(failure: UpdateReaderError) {
            output.accept(PaymentState.Ready(failure))
        }

        /**
         * Every backend call goes to the same endpoint, and the builder is turned into JSON here.
         */
        private fun sendRequest(api: CommandOptions, request: RequestBuilder, callback: CommandOptions.Callback) {
            api.send("datecs/readersoftware/update", request.toJson(), callback)
        }

        /**
         * Reachability and authorization are held as one value. Each listener replaces the whole
         * state and copies over the field it does not own.
         */
        sealed class SessionState(val authorized: Boolean) {
            class Reachable(authorized: Boolean) : SessionState(authorized)
            class Unreachable(authorized: Boolean) : SessionState(authorized)
        }
    }
}
