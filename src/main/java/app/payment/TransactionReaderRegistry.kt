package app.payment

import app.auth3.Account
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network.ResponseParser
import app.network2.CommandOptions
import app.network2.NetworkMonitor
import app.payment.TransactionReaderRegistry.TransactionReader.ReaderTransactionState.ReaderStateFinished
import app.payment.TransactionReaderRegistry.TransactionReader.ReaderTransactionState.ReaderStateInProgress
import app.platform.Logger
import app.platform.Platform
import app.payment.request.EmvRequestBuilder
import app.payment.request.ResponseParsers
import app.payment.request.SaleRequest
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ReaderHandle
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import java.io.IOException
import java.util.UUID

/**
 * Keeps one TransactionReader per reader tag. All readers share the network monitor, the account
 * flow and the scheduler passed in.
 */
internal class TransactionReaderRegistry(
    private val cardReaderClient: NetworkMonitor,
    private val transactionPublisher: UserAgentInfo,
    private val transactionStore: Platform,
    private val readerStatusSource: StateHolder,
    private val terminalStateStore: StateFlow<Account?>,
    private val appContext: PaymentRequestFactory,
    private val clock: Scheduler
) : ReaderListener {

    /**
     * Combines the network connection state, the current account and the reader screen state. It
     * forwards reader results to the backend and reports failures to the state machine.
     */
    class TransactionReader(
        tag: String,
        private val state: StateMachine,
        private val cardClient: NetworkMonitor,
        private val protocolClient: UserAgentInfo,
        private val requestFactory: Platform,
        private val statusSource: StateHolder,
        private val terminalStateStore: StateFlow<Account?>,
        private val gateway : PaymentRequestFactory,
        private val fallbackResolver: ResponseParser = ResponseParser.default(),
    ) {
        /**
         * Connection state of the network monitor together with the current account.
         */
        sealed class ReaderTransactionState(val account: Account?) {
            /**
             * The network is connected.
             */
            class ReaderStateInProgress(account: Account?) : ReaderTransactionState(account)

            /**
             * The network is disconnected or its state is unknown.
             */
            class ReaderStateFinished(account: Account?) : ReaderTransactionState(account)
        }

        /**
         * Log lines are tagged with the reader tag.
         */
        private val logger = Logger.readerTransactionValidator.forName(tag)

        private val stateListener: StateListener<ScreenState> =
            object : StateListener<ScreenState> {
                override fun onChanged(value: ScreenState) {
                    // Both handlers always return f unchanged. Screen events only emit commands as
                    // side effects, and they never change the network or account state.
                    stateStore.update { f ->
                        when (value) {
                            is ReadResultEvent -> handleStatusEvent(f, value)
                            is ReaderOnlineEvent -> handleCommandEvent(f, value)
                            else -> f
                        }
                    }
                }
            }
        /**
         * Only the variant changes here. The account is carried over from the current state, and
         * an unknown connection counts the same as a disconnected one.
         */
        private val commandListener: StateListener<NetworkMonitor.ConnectionState> =
            object : StateListener<NetworkMonitor.ConnectionState> {
                override fun onChanged(value: NetworkMonitor.ConnectionState) {
                    stateStore.update { f ->
                        when (value) {
                            is NetworkMonitor.ConnectionState.UnknownState,
                            is NetworkMonitor.ConnectionState.DisconnectedState
                                -> ReaderStateFinished(f.account)
                            is NetworkMonitor.ConnectionState.ConnectedState
                                -> ReaderStateInProgress(f.account)
                        }
                    }
                }
            }
        /**
         * Keeps the current variant and replaces only the account, so account and network updates
         * never overwrite each other.
         */
        private val terminalListener: StateListener<Account?> = object : StateListener<Account?> {
            override fun onChanged(value: Account?) {
                stateStore.update { f->
                    when(f) {
                        is ReaderStateInProgress -> ReaderStateInProgress(value)
                        is ReaderStateFinished -> ReaderStateFinished(value)
                    }
                }
            }

        }

        /**
         * Until the network listener reports, the reader counts as connected with no account. The
         * listeners above reach this flow only from onValue, which runs after startReader
         * subscribes them.
         */
        private val stateStore : MutableStateFlow<ReaderTransactionState> =
            MutableStateFlow.create(ReaderStateInProgress(null))

        /**
         * For an offline request, a missing account is checked before a disconnected reader.
         * Either one fails the transaction, and no request is sent.
         */
        private fun handleCommandEvent(
            f: ReaderTransactionState,
            event: ReaderOnlineEvent
        ): ReaderTransactionState {
            if (event.onlineRequest.isOffline) {
                if (f.account == null) {
                    state.accept(
                        TransactionFailed(
                            event.transaction.id,
                            PaymentError.AuthRequiredError(gateway)
                        )
                    )
                    return f
                }

                if (event.isReaderDisconnected) {
                    state.accept(
                        TransactionFailed(
                            event.transaction.id,
                            PaymentError.ReaderDisconnectedError(gateway)
                        )
                    )
                    return f
                }
            }

            // An approved offline request is sent to the backend as an issue command. A declined
            // offline request becomes a status update showing the account profile name. A request
            // that is not offline aborts the session.
            if (event.onlineRequest.isOffline) {
                if (event.onlineRequest.isApproved) {
                    sendIssueCommand(
                        event.reader,
                        event.transaction,
                        event.card,
                        event.onlineRequest,
                    )
                } else {
                    state.accept(
                        ReaderReply.StatusUpdate(
                            event.transaction.id,
                            gateway.getString(
                                PaymentRequestFactory.ResourceCategory.Account,
                                ReaderStrings.STATUS_KEY
                            ),
                            DisplayText(f.account?.profile?.name ?: ""),
                            event.onlineRequest
                        )
                    )
                }
            } else {
                state.accept(
                    ReaderReply.SessionAborted(event.transaction.id, event.onlineRequest)
                )
            }

            return f
        }

        /**
         * Skipped results are dropped. When the network is not connected or there is no account,
         * the transaction fails with CanceledByReaderError if offline is allowed. Otherwise it
         * fails with NetworkError or AuthRequiredError.
         */
        private fun handleStatusEvent(
            f: ReaderTransactionState,
            event: ReadResultEvent
        ): ReaderTransactionState {
            if (event.isSkipped) return f

            if (f is ReaderStateFinished) {
                val error = if (event.transaction.isOfflineAllowed) {
                    PaymentError.CanceledByReaderError(gateway)
                } else {
                    PaymentError.NetworkError(gateway)
                }

                state.accept(TransactionFailed(event.transaction.id, error))
                return f
            }

            if (f.account == null) {
                val error = if (event.transaction.isOfflineAllowed) {
                    PaymentError.CanceledByReaderError(gateway)
                } else {
                    PaymentError.AuthRequiredError(gateway)
                }

                state.accept(TransactionFailed(event.transaction.id, error))
                return f
            }

            // Reached only when the network is connected and an account is present.
            handleTransaction(event.reader, event.payloads, event.transaction, event.card)
            return f
        }

        /**
         * Sends the READY_TO_ISSUE_COMMAND request. ReaderRequestCallback handles the reply, and
         * it keeps the original request so the returned reader command can be attached to it.
         */
        private fun sendIssueCommand(
            reader: ReaderHandle,
            transaction: TransactionInfo,
            card: ReaderCommand,
            request: OnlineRequest
        ) {
            val json = SaleRequest.FACTORY.create(
                protocolClient,
                requestFactory.getDeviceInfo(),
                statusSource.getConfig()
            )
                .withReference(transaction.amountDetails)
                .withLocalUuid(transaction.id)
                .withEmvMode()
                .withReaderDescriptor(reader.terminal.descriptor(reader.slot))
                .withProtocolState("READY_TO_ISSUE_COMMAND")
                .build()

            // Logs the full request body.
            logger.info("App -> Backend $json")

            card.chunks.send(
                issueCommandPath(reader.terminal),
                json,
                ReaderRequestCallback(transaction.id, logger, state, fallbackResolver, gateway, request)
            )
        }

        /**
         * Sends the reader's raw payloads to the backend as RESPONSE_FROM_READER, tagged with the
         * transaction id as the local UUID. ResponseCallback handles the reply.
         */
        private fun handleTransaction(
            reader: ReaderHandle,
            list: List<ByteArray>,
            transaction: TransactionInfo,
            card: ReaderCommand
        ) {
            val builder = EmvRequestBuilder.factory.create(
                protocolClient,
                requestFactory.getDeviceInfo(),
                statusSource.getConfig()
            )
                .setAmount(transaction.amount)
                .setReference(transaction.amountDetails)
                .setLocalUuid(transaction.id)
                .setCurrency(transaction.currency)
                .setReaderIdentifier(card.readerId)
                .setResponsePayloads(list)
                .setReaderDescriptor(reader.terminal.descriptor(reader.slot))
                .setConversationContext(card.context)
                .setProtocolState("RESPONSE_FROM_READER")

            val installment = transaction.receiptOption
            // The installment fields are set only when an installment was chosen.
            if (installment != null) {
                builder.setInstallments(
                    installment.count,
                    installment.type
                )
            }

            val readerConfig = transaction.readerConfig
            // A gratuity amount is sent only for the CardSwipe reader configuration.
            if (readerConfig is ReaderConfig.CardSwipe) {
                builder.setGratuityAmount(readerConfig.amount)
            }

            val json = builder.build()

            logger.info("App -> Backend $json")

            // The path depends on the card route as well as the terminal.
            card.chunks.send(
                readerResponsePath(card.route, reader.terminal),
                json,
                ResponseCallback(logger, state, transaction, gateway, fallbackResolver)
            )
        }

        /**
         * All three listeners run on the given scheduler. stopReader removes exactly these three.
         */
        fun startReader(scheduler: Scheduler) {
            cardClient.state.addListener(commandListener, scheduler)
            terminalStateStore.addListener(terminalListener, scheduler)
            state.state.addListener(stateListener, scheduler)
        }

        fun stopReader() {
            cardClient.state.removeListener(commandListener)
            terminalStateStore.removeListener(terminalListener)
            state.state.removeListener(stateListener)
        }

        /**
         * Handles the reply to the issue-command request. Unlike ResponseCallback, its errors are
         * never replaced by CanceledByReaderError.
         */
        class ReaderRequestCallback(
            private val id: UUID,
            private val logger: Logger,
            private val state: StateMachine,
            private val resolver: ResponseParser,
            private val gateway : PaymentRequestFactory,
            private val info: OnlineRequest,
        ) : CommandOptions.Callback {
            override fun onResponse(response: CommandOptions.Response) {
                try {
                    // isSuccessful covers the HTTP response. parsed.code below is the status
                    // carried inside the body.
                    if (response.isSuccessful) {
                        val json: String? = response.body
                        logger.info("App <- Backend $json")

                        when {
                            // A null or empty body is reported as EmptyResponseError without
                            // parsing.
                            json == null || json.isEmpty() -> {
                                this.state.accept(
                                    TransactionFailed(
                                        id,
                                        PaymentError.EmptyResponseError(gateway)
                                    )
                                )
                            }
                            else -> {
                                val parsed = resolver.parse(json)

                                when (parsed.code) {
                                    200 -> {
                                        when (parsed.valid) {
                                            // A valid 200 body aborts the session and carries the
                                            // original request, merged with the reader command
                                            // read from the body.
                                            true -> this.state.accept(
                                                ReaderReply.SessionAborted(
                                                    id,
                                                    ResponseParsers.withReaderCommand(
                                                        info,
                                                        ResponseParsers.readIssueCommand(parsed).command
                                                    )
                                                )
                                            )

                                            false -> this.state.accept(
                                                TransactionFailed(
                                                    id,
                                                    PaymentError.EmptyPayloadError(gateway)
                                                )
                                            )
                                        }
                                    }

                                    else -> {
                                        this.state.accept(
                                            TransactionFailed(
                                                id,
                                                PaymentError.BackendError(gateway, null)
                                            )
                                        )

                                        // The failure is reported first. The response is closed
                                        // here only for body codes 500 to 599.
                                        when (parsed.code) {
                                            in 500..599 -> response.close()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        logger.info("App <- Backend http code: ${response.code}")
                        this.state.accept(
                            TransactionFailed(
                                id,
                                PaymentError.BackendError(gateway, null)
                            )
                        )
                    }
                } catch (e: IOException) {
                    // Read or parse failures that throw IOException count as network errors. Other
                    // exceptions propagate to the caller.
                    logger.error("Response processing failed", e)
                    this.state.accept(
                        TransactionFailed(
                            id,
                            PaymentError.NetworkError(gateway)
                        )
                    )
                }
            }

            /**
             * The request never produced a response.
             */
            override fun onFailure(e: IOException) {
                logger.error("Request failed", e)
                this.state.accept(
                    TransactionFailed(
                        id,
                        PaymentError.NetworkError(gateway)
                    )
                )
            }
        }

        /**
         * Handles the reply to the reader-response request. Every error built here, except the
         * conversation errors, passes through withFallback.
         */
        class ResponseCallback(
            private val logger: Logger,
            private val state: StateMachine,
            private val info: TransactionInfo,
            private val gateway: PaymentRequestFactory,
            private val resolver: ResponseParser,
        ) : CommandOptions.Callback {
            // Transactions that allow the offline fallback report every failure as canceled by the reader.
            private fun withFallback(error: PaymentError) : PaymentError {
                return when (info.offlineAllowed) {
                    false -> error
                    else -> PaymentError.CanceledByReaderError(gateway)
                }
            }

            override fun onResponse(response: CommandOptions.Response) {
                try {
                    if (response.isSuccessful) {
                        val json: String? = response.body
                        logger.info("App <- Backend $json")

                        when {
                            json == null || json.isEmpty() -> {
                                this.state.accept(
                                    TransactionFailed(
                                        info.id,
                                        withFallback(PaymentError.EmptyResponseError(gateway))
                                    )
                                )
                            }

                            else -> {
                                val parsed = resolver.parse(json)

                                when (parsed.code) {
                                    200 -> {
                                        when (parsed.valid) {
                                            true -> {
                                                val protocol =
                                                    ResponseParsers.readProtocolState(
                                                        parsed
                                                    )

                                                logger.info("Processing new protocol state: ${protocol.state}")

                                                // A valid 200 body is mapped to exactly one event.
                                                // ISSUE_READER_COMMAND throws AssertionError, and
                                                // the catch below does not handle it, because it
                                                // catches only IOException. Any other state fails
                                                // with GratuityPrompt.
                                                val event =

                                                    when (protocol.state) {
                                                        "COMMUNICATION_FINISHED" -> {
                                                            // Only TRANSACTION_APPROVED succeeds, with the
                                                            // receipt read from the body. Any other result
                                                            // becomes an error built from the conversation
                                                            // message and receipt.
                                                            when (protocol.conversationResult) {
                                                                "TRANSACTION_APPROVED" -> {
                                                                    TransactionApproved(
                                                                        info.id,
                                                                        ResponseParsers.readReceipt(
                                                                            parsed
                                                                        )
                                                                    )
                                                                }

                                                                else -> {
                                                                    val conversation =
                                                                        ResponseParsers.readConversation(
                                                                            parsed
                                                                        )

                                                                    // The conversation message and receipt are keys
                                                                    // resolved against the Device resources.
                                                                    val message = gateway.resolveString(
                                                                        PaymentRequestFactory.ResourceCategory.Device,
                                                                        conversation.message
                                                                    )
                                                                    val receipt = gateway.resolveString(
                                                                        PaymentRequestFactory.ResourceCategory.Device,
                                                                        conversation.receipt
                                                                    )

                                                                    // Offline-allowed transactions get
                                                                    // CanceledByBackendError instead. This error skips
                                                                    // withFallback, so the backend message and receipt
                                                                    // are kept.
                                                                    val readerOk = info.offlineAllowed

                                                                    val error = when {
                                                                        readerOk -> PaymentError.CanceledByBackendError(
                                                                            message,
                                                                            receipt,
                                                                            protocol.conversationResult
                                                                        )

                                                                        else -> PaymentError.BackendError(
                                                                            message,
                                                                            receipt,
                                                                            protocol.conversationResult
                                                                        )
                                                                    }

                                                                    // The retry decision uses conversation.result, not
                                                                    // protocol.conversationResult. A timeout retries
                                                                    // with the same info only when canRetry is true. The
                                                                    // two SCA-related results always retry in the
                                                                    // ScaChallenge state.
                                                                    when (conversation.result) {
                                                                        "TRANSACTION_TIMEOUT" ->
                                                                            if (info.canRetry) {
                                                                                RetryTransaction(
                                                                                    info,
                                                                                    error
                                                                                )
                                                                            } else {
                                                                                TransactionFailed(
                                                                                    info.id,
                                                                                    error
                                                                                )
                                                                            }

                                                                        // Retry the transaction in the SCA challenge state.
                                                                        "DECLINED_SCA",
                                                                        "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX" -> RetryTransaction(
                                                                            info.stateFor(
                                                                                RetryingState.ScaChallenge
                                                                            ),
                                                                            error
                                                                        )

                                                                        else -> TransactionFailed(
                                                                            info.id,
                                                                            error
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        "ISSUE_READER_COMMAND" ->
                                                            throw AssertionError("State ISSUE_READER_COMMAND is not supported by this state manager")

                                                        else -> TransactionFailed(
                                                            info.id,
                                                            withFallback(
                                                                PaymentError.GratuityPrompt(gateway)
                                                            )
                                                        )
                                                    }

                                                // Sent once, whichever branch built the event.
                                                this.state.accept(event)
                                            }

                                            false -> this.state.accept(
                                                TransactionFailed(
                                                    info.id,
                                                    withFallback(PaymentError.EmptyPayloadError(gateway))
                                                )
                                            )
                                        }
                                    }

                                    else -> {
                                        this.state.accept(
                                            TransactionFailed(
                                                info.id,
                                                withFallback(PaymentError.BackendError(gateway, null))
                                            )
                                        )

                                        // The failure is reported first. The response is closed
                                        // here only for body codes 500 to 599.
                                        when (parsed.code) {
                                            in 500..599 -> response.close()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        logger.info("App <- Backend http code: ${response.code}")
                        this.state.accept(
                            TransactionFailed(
                                info.id,
                                withFallback(PaymentError.BackendError(gateway, null))
                            )
                        )
                    }
                } catch (e: IOException) {
                    logger.error("Response processing failed", e)
                    this.state.accept(
                        TransactionFailed(
                            info.id,
                            withFallback(PaymentError.NetworkError(gateway))
                        )
                    )
                }
            }

            override fun onFailure(e: IOException) {
                logger.error("Request failed", e)
                this.state.accept(
                    TransactionFailed(
                        info.id,
                        withFallback(PaymentError.NetworkError(gateway))
                    )
                )
            }
        }
    }

    /**
     * Read and written only under synchronized(this).
     */
    private val readers: MutableMap<String, TransactionReader> = mutableMapOf()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
        // Each reader gets its own ResponseParser.default(). A duplicate tag throws and leaves the
        // existing reader untouched.
        val reader = synchronized(this) {
            if (tag in readers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            val builder =
                TransactionReader(
                    tag,
                    stateMachine,
                    cardReaderClient,
                    transactionPublisher,
                    transactionStore,
                    readerStatusSource,
                    terminalStateStore,
                    appContext,
                    ResponseParser.default(),
                )

            readers[tag] = builder

            builder
        }

        // The listeners are started outside the lock, on the registry's scheduler.
        reader.startReader(clock)
    }

    override fun onError(tag: String) {
        // An unknown tag removes nothing and stopReader() is skipped.
        synchronized(this) { readers.remove(tag) }?.stopReader()
    }
}
