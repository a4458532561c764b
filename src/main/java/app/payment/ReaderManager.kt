package app.payment

import app.auth.LoginState
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.CommandOptions
import app.network2.NetworkMonitor
import app.payment.request.SaleRequest
import app.payment.request.ResponseParsers
import app.platform.Logger2
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.Device
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import parsing.ResponseParser
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Keeps one signature session per registered reader.
 */
internal class ReaderManager(
    private val connector: NetworkMonitor,
    private val keyStore: UserAgentInfo,
    private val configStore: Platform,
    private val transactionStore: StateHolder,
    private val connectionState: StateFlow<LoginState>,
    private val sink: PaymentRequestFactory,
    private val clock: Scheduler
) : ReaderListener {

    /**
     * Guarded by synchronized(this). Each tag maps to at most one session.
     */
    private val sessions = mutableMapOf<String, ReaderSession>()

    override fun onEvent(
        tag: String,
        version: DatecsVersion?,
        machine: StateMachine?
    ) {
        if (version == null || machine == null) return
        // Only the map is touched under the lock. start() runs outside it so observer registration
        // never holds the manager's monitor.
        val session = synchronized(this) {
            if (sessions.containsKey(tag)) {
                // A second ready event for a live tag fails here, before any session is built, so
                // the existing session keeps running.
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            val session = ReaderSession(
                tag = tag,
                sink = machine,
                connector = connector,
                keyStore = keyStore,
                configStore = configStore,
                transactionStore = transactionStore,
                connectionState = connectionState,
                requestFactory = sink,
                scheduler = clock
            )

            sessions[tag] = session

            session
        }

        session.start()
    }

    /**
     * An unknown or already-removed tag removes nothing, so stop() is skipped.
     */
    override fun onError(tag: String) {
        val session = synchronized(this) {
            sessions.remove(tag)
        }

        session?.stop()
    }

    /**
     * Tracks connection and login state for one reader and sends its signatures to the backend.
     */
    class ReaderSession(
        private val tag: String,
        private val sink: StateMachine,
        private val connector: NetworkMonitor,
        private val keyStore: UserAgentInfo,
        private val configStore: Platform,
        private val transactionStore: StateHolder,
        private val connectionState: StateFlow<LoginState>,
        private val requestFactory: PaymentRequestFactory,
        private val scheduler: Scheduler,
        private val network: ResponseParser = ResponseParser.create()
    ) {
        /**
         * IdleState means the connector reports ConnectedState. ActiveState means the connection
         * is unknown or disconnected. loggedIn is carried through both.
         */
        sealed class SessionState(
            val loggedIn: Boolean
        ) {
            class IdleState(loggedIn: Boolean) : SessionState(loggedIn)
            class ActiveState(loggedIn: Boolean) : SessionState(loggedIn)
        }

        /**
         * Shares the Signatures logger, tagged with this reader's tag.
         */
        private val logger = Signatures.getLogger(Logger2).withTag(tag)

        /**
         * Combines connection and login state; decides whether a captured signature may be sent.
         */
        private val sessionState = MutableStateFlow.create<SessionState>(SessionState.IdleState(false))

        /**
         * Transaction ids whose signature timeout is still armed.
         */
        private val pendingTimeouts = ConcurrentHashMap.newKeySet<Any>()

        private val screenListener = object : StateListener<ScreenState> {
            override fun onChanged(screen: ScreenState) {
                // Handlers only trigger side effects and return the state unchanged. Screen states
                // other than the three signature events are ignored.
                sessionState.update { state ->
                    when (screen) {
                        is SignatureEvent.SignatureRequired -> applyReturn(state, screen)
                        is SignatureEvent.SignatureCaptured -> applyTimeout(state, screen)
                        is SignatureEvent.SignatureSkipped -> applyCancel(state, screen)
                        else -> state
                    }
                }
            }
        }

        private val connectionListener = object : StateListener<NetworkMonitor.ConnectionState> {
            override fun onChanged(connection: NetworkMonitor.ConnectionState) {
                // Swaps the variant but keeps the current loggedIn flag, so login and connection
                // updates don't overwrite each other.
                sessionState.update { state ->
                    when (connection) {
                        is NetworkMonitor.ConnectionState.ConnectedState -> SessionState.IdleState(state.loggedIn)
                        is NetworkMonitor.ConnectionState.UnknownState, is NetworkMonitor.ConnectionState.DisconnectedState -> SessionState.ActiveState(state.loggedIn)
                    }
                }
            }
        }

        private val loginListener = object : StateListener<LoginState> {
            override fun onChanged(loginState: LoginState) {
                val loggedIn = loginState == LoginState.LOGGED_IN

                // The state is replaced only when the flag actually changes, and the connection
                // variant is kept.
                sessionState.update { state ->
                    if (state.loggedIn != loggedIn) {
                        when (state) {
                            is SessionState.ActiveState -> SessionState.ActiveState(loggedIn)
                            is SessionState.IdleState -> SessionState.IdleState(loggedIn)
                        }
                    } else {
                        state
                    }
                }
            }
        }

        /**
         * Listeners are added on the scheduler. stop() must remove these same three instances.
         */
        fun start() {
            connector.state.addListener(connectionListener, scheduler)
            connectionState.addListener(loginListener, scheduler)
            sink.state.addListener(screenListener, scheduler)
        }

        fun stop() {
            connector.state.removeListener(connectionListener)
            connectionState.removeListener(loginListener)
            sink.state.removeListener(screenListener)
            pendingTimeouts.clear()
        }

        private fun applyReturn(state: SessionState, event: SignatureEvent.SignatureRequired): SessionState {
            // No action while a signature is still needed. The checks below run only once it
            // isn't.
            return if (event.isSignatureNeeded) {
                state
            } else {
                pendingTimeouts.remove(event.transaction.id)
                when {
                    // Connection is checked before login, so a disconnected reader reports
                    // NetworkError even when it is also logged out.
                    state is SessionState.ActiveState -> {
                        sink.accept(
                            ReaderContext(
                                event.transaction.id,
                                PaymentError.NetworkError(requestFactory)
                            )
                        )

                        state
                    }
                    // Only a connected, logged-in session reaches sendSignature.
                    !state.loggedIn -> {
                        sink.accept(
                            ReaderContext(
                                event.transaction.id,
                                PaymentError.AuthRequiredError(requestFactory)
                            )
                        )

                        state
                    }
                    else -> {
                        sendSignature(
                            event.config,
                            event.signature,
                            event.transaction,
                            event.command,
                            event.transactionInfo
                        )
                        state
                    }
                }
            }
        }

        private fun applyTimeout(state: SessionState, event: SignatureEvent.SignatureCaptured): SessionState {
            // Fires once after 3 minutes with SignatureTimeoutError, unless the transaction finished
            // or the session stopped first. The key combines reader tag
            // and transaction id, so the timers of different readers or transactions get different
            // keys.
            pendingTimeouts.add(event.transaction.id)
            scheduler.postDelayed("signature_timeout_$tag${event.transaction.id}", 3L, TimeUnit.MINUTES) {
                if (pendingTimeouts.remove(event.transaction.id)) {
                    sink.accept(
                        ReaderContext(
                            event.transaction.id,
                            PaymentError.SignatureTimeoutError(requestFactory)
                        )
                    )
                }
            }

            return state
        }

        private fun applyCancel(
            state: SessionState,
            event: SignatureEvent.SignatureSkipped
        ): SessionState {
            pendingTimeouts.remove(event.transaction.id)
            sink.accept(
                ReaderContext(
                    event.transaction.id,
                    PaymentError.SignatureCanceledError(requestFactory)
                )
            )

            return state
        }

        private fun sendSignature(
            device: Device,
            physical: TierTable,
            config: TransactionConfig,
            command: ReaderCommand,
            info: TransactionInfo
        ) {
            // The local UUID is the transaction id, which the callback also uses to tag its
            // results.
            val request = SaleRequest.FACTORY.create(
                keyStore,
                configStore.deviceInfo,
                transactionStore.config
            )
                .applyReferences(config.amountDetails)
                .withLocalUuid(config.id)
                .withSignaturePoints(physical)
                .withReaderIdentifier(device.model.getAppId(device.firmwareVersion))
                .withEmvProtocolState("READY_TO_ISSUE_COMMAND")
                .toJsonString()

            logger.info("App -> Backend $request")

            // getSignatureFolder throws AssertionError for unsupported reader versions, so nothing
            // is sent for them.
            command
                .options
                .send(
                    Signatures.getSignatureFolder(device.model),
                    request,
                    SignatureCallback(
                        config.id,
                        logger,
                        sink,
                        network,
                        requestFactory,
                        info
                    )
                )
        }

        /**
         * Signature request callback.
         */
        class SignatureCallback(
            private val uuid: UUID,
            private val logger: Logger2,
            private val sink: StateMachine,
            private val network: ResponseParser,
            private val requestFactory: PaymentRequestFactory,
            private val info: TransactionInfo
        ) : CommandOptions.Callback {
            override fun onResponse(response: CommandOptions.Response) { try {
                // Any non-successful HTTP status becomes BackendError without reading the body.
                if (!response.isSuccessful) {
                    logger.info("App <- Backend http code: ${response.code}")
                    sink.accept(
                        ReaderContext(
                            uuid,
                            PaymentError.BackendError(requestFactory, null)
                        )
                    )
                } else {
                    val body = response.body

                    logger.info("App <- Backend $body")

                    // Both null and "" count as an empty response.
                    if (!body.isNullOrEmpty()) {
                        val networkResponse = network.parse(body)
                        // This is the status inside the parsed body, not the HTTP code, which was
                        // already successful.
                        val statusCode = networkResponse.status

                        when {
                            statusCode == 200 -> {
                                if (networkResponse.isValid) {
                                    val requestResponse = ResponseParsers.requestCardPaymentUuid(networkResponse)
                                    // The returned payment UUID is stored as the reader id on a
                                    // copy of the transaction info.
                                    val updatedInfo = ResponseParsers.copyWithReaderId(info, requestResponse.uuid)

                                    sink.accept(SessionCommand.SessionAborted(uuid, updatedInfo))
                                } else {
                                    sink.accept(
                                        ReaderContext(
                                            uuid,
                                            PaymentError.EmptyPayloadError(requestFactory)
                                        )
                                    )
                                }
                            }
                            // Any body status from 500 to 599 reports BackendError and then calls
                            // retry(). Other non-200 statuses only report the error.
                            statusCode in 500..599 -> {
                                sink.accept(
                                    ReaderContext(
                                        uuid,
                                        PaymentError.BackendError(requestFactory, null)
                                    )
                                )

                                response.close()
                            }
                            else -> {
                                sink.accept(
                                    ReaderContext(
                                        uuid,
                                        PaymentError.BackendError(requestFactory, null)
                                    )
                                )
                            }
                        }
                    } else {
                        sink.accept(
                            ReaderContext(
                                uuid,
                                PaymentError.EmptyResponseError(requestFactory)
                            )
                        )
                    }
                }
            } catch (e: IOException) {
                // IOException while reading or parsing the response is reported as NetworkError,
                // the same as a failed request.
                logger.error("Response processing failed", e)
                sink.accept(
                    ReaderContext(
                        uuid,
                        PaymentError.NetworkError(requestFactory)
                    )
                )
            }
            }

            override fun onFailure(e: IOException) {
                logger.error("Request failed", e)
                sink.accept(
                    ReaderContext(
                        uuid,
                        PaymentError.NetworkError(requestFactory)
                    )
                )
            }
        }
    }
}
