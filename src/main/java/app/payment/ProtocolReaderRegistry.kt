/*
 * Keeps one transaction session per reader tag and drives each reader's transaction through a
 * backend round trip. The registry creates a TransactionSession when a reader reports in and stops
 * it when the reader reports an error. The session keeps a small state combining connectivity and
 * login, fed by network and login listeners. Reader screen events then either ask the reader for
 * its next record or, once reading has finished, send the collected payloads to the backend if
 * that state allows it. BackendResponseHandler turns the backend reply into the next reader
 * command or a final result for the reader's state machine.
 */
package app.payment

import app.core.StateHolder
import app.core.UserAgentInfo
import app.auth.LoginState
import app.network2.CommandOptions
import app.network2.NetworkMonitor
import app.payment.request.EmvRequestBuilder
import app.payment.request.ResponseParsers
import app.platform.Logger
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

class ProtocolReaderRegistry(
    private val httpClient: NetworkMonitor,
    private val dataSource: UserAgentInfo,
    private val config: Platform,
    private val deviceInfo: StateHolder,
    private val appState: StateFlow<LoginState>,
    private val resources: PaymentRequestFactory,
    private val scope: Scheduler
) : ReaderListener {
    /**
     * Live sessions keyed by reader tag; every read and write happens under synchronized(this).
     */
    private val sessions = linkedMapOf<String, TransactionSession>()

    /**
     * Ignores the event when either version or state machine is missing. A tag may be registered
     * only once until onError removes it, and a repeat throws AssertionError.
     */
    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
        // The check and the insert share one lock, so two calls with the same tag cannot both
        // create a session; start runs after the lock is released.
        val session = synchronized(this) {
            if (tag in sessions) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            TransactionSession(
                tag,
                stateMachine,
                httpClient,
                dataSource,
                config,
                deviceInfo,
                appState,
                resources
            ).also { sessions[tag] = it }
        }

        session.start(scope)
    }

    /**
     * Removes the tag's session and detaches its listeners; for an unknown tag remove yields null
     * and nothing happens.
     */
    override fun onError(tag: String) {
        val session = synchronized(this) { sessions.remove(tag) }

        session?.stop()
    }

    /**
     * Per-reader state holder that listens to connectivity, login and reader screen state; start
     * registers all three listeners on one scheduler and stop removes them.
     */
    class TransactionSession(
        tag: String,
        private val callback: StateMachine,
        private val httpClient: NetworkMonitor,
        private val dataSource: UserAgentInfo,
        private val config: Platform,
        private val deviceInfo: StateHolder,
        private val appState: StateFlow<LoginState>,
        private val resources: PaymentRequestFactory,
        private val idGenerator: ResponseParser = ResponseParser.create()
    ) {
        private val logger: Logger2 = Logger.getAuthorizer().withTag(tag)

        /**
         * Starts as Idle and logged out; the listeners below change it as they report.
         */
        private val stateHolder = MutableStateFlow.create<ReaderState>(ReaderState.Idle(false))

        private val protocolObserver: StateListener<ScreenState> = ReaderStateObserver()

        /**
         * Maps connectivity to the state kind and keeps the login flag: unknown or disconnected
         * gives Active, connected gives Idle. handleReaderFinished treats Active as having no
         * network.
         */
        private val networkObserver = object : StateListener<NetworkMonitor.ConnectionState> {
            override fun onChanged(state: NetworkMonitor.ConnectionState) {
                stateHolder.update { current ->
                    when (state) {
                        is NetworkMonitor.ConnectionState.UnknownState, is NetworkMonitor.ConnectionState.DisconnectedState -> {
                            ReaderState.Active(current.loggedIn)
                        }
                        is NetworkMonitor.ConnectionState.ConnectedState -> {
                            ReaderState.Idle(current.loggedIn)
                        }
                    }
                }
            }
        }

        private val stateObserver = object : StateListener<LoginState> {
            override fun onChanged(state: LoginState) {
                // Only LOGGED_IN counts as logged in; any other login state clears the flag.
                val loggedIn = state == LoginState.LOGGED_IN

                // Builds a new state only when the flag changes, keeping its Idle or Active kind;
                // otherwise the current instance is kept.
                stateHolder.update { current ->
                    if (loggedIn != current.loggedIn) {
                        when (current) {
                            is ReaderState.Active -> ReaderState.Active(loggedIn)
                            is ReaderState.Idle -> ReaderState.Idle(loggedIn)
                        }
                    } else {
                        current
                    }
                }
            }
        }

        /**
         * Must run before reader events are handled. stop removes these same listener instances,
         * which is how it finds them.
         */
        fun start(scheduler: Scheduler) {
            httpClient.state.addListener(networkObserver, scheduler)
            appState.addListener(stateObserver, scheduler)
            callback.state.addListener(protocolObserver, scheduler)
        }

        fun stop() {
            httpClient.state.removeListener(networkObserver)
            appState.removeListener(stateObserver)
            callback.state.removeListener(protocolObserver)
        }

        /**
         * Picks the next reader command by comparing the payload count with the record count, and
         * returns the state unchanged. For example, 2 raw payloads and 3 records send an
         * OptionSelection for records[2], while 3 payloads and 3 records send the TransactionId.
         */
        private fun advanceCommands(state: ReaderState, event: ReadResult.DataResult): ReaderState {
            val size = event.rawData.size

            // Accessing collection index
            if (size < event.records.size) {
                callback.accept(
                    OptionSelection(
                        event.transaction.id,
                        event.records[size].builder
                    )
                )
            } else {
                callback.accept(TransactionId(event.transaction.id))
            }
            return state
        }

        /**
         * Runs when the reader has finished reading. The checks go in order: no network (Active)
         * reports NetworkError, then a logged-out session reports AuthRequiredError, and only if
         * both pass are the payloads sent to the backend. The state is not changed on any path.
         */
        private fun handleReaderFinished(state: ReaderState, event: ReadResult.RawResult): ReaderState {
            if (state is ReaderState.Active) {
                callback.accept(
                    TransactionResult(
                        event.transaction.id,
                        PaymentError.NetworkError(resources)
                    )
                )
                return state
            }
            if (!state.loggedIn) {
                callback.accept(
                    TransactionResult(
                        event.transaction.id,
                        PaymentError.AuthRequiredError(resources)
                    )
                )
                return state
            }

            sendToBackend(
                event.config,
                event.rawData,
                event.transaction,
                event.command
            )
            return state
        }

        /**
         * Builds the EMV request from the transaction, the device and the reader command. It then
         * sends it through the command's options to the profile path for this reader model, and
         * the reply goes to a new BackendResponseHandler bound to this transaction id.
         */
        private fun sendToBackend(
            device: Device,
            list: MutableList<ByteArray>,
            transaction: TransactionConfig,
            readerCommand: ReaderCommand
        ) {
            val request = EmvRequestBuilder
                .FACTORY.create(dataSource, config.getDeviceInfo(), deviceInfo.config)
                .setAmount(transaction.amount)
                .addReferences(transaction.amountDetails)
                .setCurrency(transaction.currency)
                .setReaderIdentifier(device.model.getAppId(device.firmwareVersion))
                .setLocalUuid(transaction.id)
                .setConversationContext(readerCommand.name)
                .setResponsePayloads(list)
                .setDescriptorsResponse(readerCommand.chunks)
                .setProtocolState("RESPONSE_FROM_READER")

            // Handling nullable 'installments'
            transaction.receiptOption?.let {
                // Installments are added only when the transaction has a receipt option, using its
                // count and plan.
                request.setInstallments(it.count, it.plan)
            }

            val setting = transaction.readerMode
            // Only a LongSetting reader mode adds a gratuity amount; Unset and BoolSetting add
            // nothing.
            if (setting is Setting.LongSetting) {
                request.setGratuityAmount(setting.value)
            }

            val body = request.build()

            logger.log("App -> Backend $body")

            val backendHandler = BackendResponseHandler(
                logger,
                callback,
                transaction.id,
                readerCommand,
                transaction.isOfflineAllowed,
                resources,
                idGenerator
            )

            readerCommand.options.send(
                ReaderProfiles.profilePathFor(readerCommand.config, device.model),
                body,
                backendHandler
            )
        }

        /**
         * The handlers run inside the state update, so reader commands are sent from within update
         * while the state stays as it was. Screen states other than the two ReadResult kinds are
         * ignored.
         */
        private inner class ReaderStateObserver : StateListener<ScreenState> {
            override fun onChanged(event: ScreenState) {
                stateHolder.update { state ->
                    when (event) {
                        is ReadResult.RawResult -> handleReaderFinished(state, event)

                        is ReadResult.DataResult -> advanceCommands(state, event)

                        else -> state
                    }
                }
            }
        }

        /**
         * The kind encodes connectivity, where Active means not connected, and loggedIn holds the
         * login status.
         */
        sealed class ReaderState(val loggedIn: Boolean) {
            class Idle(loggedIn: Boolean) : ReaderState(loggedIn)

            class Active(loggedIn: Boolean) : ReaderState(loggedIn)
        }

        /**
         * Handles one backend reply for one request id. It answers the state machine with either a
         * reader command or a TransactionResult on every path, except where an AssertionError is
         * thrown.
         */
        class BackendResponseHandler(
            private val logger: Logger2,
            private val callback: StateMachine,
            private val requestId: UUID,
            private val handler: ReaderCommand,
            private val offline: Boolean,
            private val resources: PaymentRequestFactory,
            private val idGenerator: ResponseParser
        ) : CommandOptions.Callback {
            /**
             * When offline is allowed, each generic error becomes CanceledByReaderError; the
             * COMMUNICATION_FINISHED branch does its own offline mapping.
             */
            private fun applyOffline(error: PaymentError): PaymentError {
                return if (offline) PaymentError.CanceledByReaderError(resources) else error
            }

            override fun onResponse(response: CommandOptions.Response) {
                try {
                    // A failed HTTP response ends here with a BackendError, and the body is never
                    // read.
                    if (!response.isSuccessful) {
                        logger.log("App <- Backend http code: ${response.code}")

                        callback.accept(
                            TransactionResult(
                                requestId,
                                applyOffline(PaymentError.BackendError(resources, null))
                            )
                        )

                        return
                    }

                    val body = response.body

                    logger.log("App <- Backend $body")

                    // A missing or empty body reports EmptyResponseError before any parsing is
                    // tried.
                    if (body == null || body.isEmpty()) {
                        callback.accept(
                            TransactionResult(
                                requestId,
                                applyOffline(PaymentError.EmptyResponseError(resources))
                            )
                        )

                        return
                    }

                    val apiResponse = idGenerator.parse(body)

                    // The status inside the parsed body is checked separately from the HTTP code.
                    // Any value other than 200 reports BackendError, and only 500 to 599 also
                    // close the response, so 503 closes it and 404 does not.
                    if (apiResponse.status != 200) {
                        callback.accept(
                            TransactionResult(
                                requestId,
                                applyOffline(PaymentError.BackendError(resources, null))
                            )
                        )

                        if (apiResponse.status in 500..599) {
                            response.close()
                        }

                        return
                    }

                    // A body with status 200 that fails validation reports EmptyPayloadError.
                    if (!apiResponse.isValid) {
                        callback.accept(
                            TransactionResult(
                                requestId,
                                applyOffline(PaymentError.EmptyPayloadError(resources))
                            )
                        )

                        return
                    }

                    val protocolState = ResponseParsers.requestReceipt(apiResponse)

                    logger.log("Processing new protocol state: ${protocolState.protocolState}")

                    // Only two protocol states are handled here; any other state falls through to
                    // UnsupportedConversationError below.
                    when (protocolState.protocolState) {
                        "ISSUE_READER_COMMAND" -> {
                            val signature = ResponseParsers.requestSignatureData(apiResponse)

                            // The reader command is renamed after the signature format before the
                            // points are passed on as ApplicationCandidates.
                            val commandHandler = handler.withName(signature.format)

                            // Format op may carry at most one point; more throws AssertionError,
                            // which the IOException catch does not handle.
                            if (signature.format == "op" && signature.points.size > 1) {
                                throw AssertionError("Online pin context should have only one command")
                            }

                            callback.accept(
                                ApplicationCandidates(requestId, signature.points, commandHandler)
                            )

                            return
                        }

                        "COMMUNICATION_FINISHED" -> {
                            // An approved result throws AssertionError; every other conversation
                            // result is reported as an error.
                            if (protocolState.conversationResult == "TRANSACTION_APPROVED") {
                                throw AssertionError("State TRANSACTION_APPROVED is not supported by this state manager")
                            }

                            val status = ResponseParsers.requestPaymentStatus(apiResponse)
                            // Both display lines are looked up as Device resources, using the keys
                            // from the payment status.
                            val firstLine = resources.getStringByKey(
                                PaymentRequestFactory.ResourceCategory.Device,
                                status.line1
                            )
                            val secondLine = resources.getStringByKey(
                                PaymentRequestFactory.ResourceCategory.Device,
                                status.line2
                            )

                            // Offline transactions get CanceledByBackendError and online ones get
                            // BackendError; both carry the two lines and the conversation result.
                            val result = if (offline) {
                                PaymentError.CanceledByBackendError(firstLine, secondLine, protocolState.conversationResult)
                            } else {
                                PaymentError.BackendError(firstLine, secondLine, protocolState.conversationResult)
                            }

                            callback.accept(
                                TransactionResult(
                                    requestId,
                                    result
                                )
                            )

                            return
                        }
                    }

                    // Default else
                    callback.accept(
                        TransactionResult(
                            requestId,
                            applyOffline(PaymentError.UnsupportedConversationError(resources))
                        )
                    )
                } catch (e: IOException) {
                    // An IOException while reading or parsing the reply is reported like a network
                    // failure.
                    logger.error("Response processing failed", e)

                    callback.accept(
                        TransactionResult(
                            requestId,
                            applyOffline(PaymentError.NetworkError(resources))
                        )
                    )
                }
            }

            /**
             * A transport failure before any response is reported as NetworkError, or as
             * CanceledByReaderError when offline is allowed.
             */
            override fun onFailure(e: IOException) {
                logger.error("Request failed", e)

                callback.accept(
                    TransactionResult(
                        requestId,
                        applyOffline(PaymentError.NetworkError(resources))
                    )
                )
            }
        }
    }
}
