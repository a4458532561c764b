/*
 * Keeps one transaction reader per tag. Each reader sends card data from its state machine to the
 * backend and feeds the backend's verdict back into that machine. It merges two sources into one
 * state value: network connection state picks the in-progress or finished variant, and the
 * terminal's account store sets the account. Screen states from the machine are checked against
 * that value. A read result is either rejected with an error or turned into an EMV request. An
 * online event is either rejected, sent as an issue-command request, or answered directly. Two
 * callbacks parse the backend reply and push a session, transaction, retry or cancel event into
 * the machine. Readers react only after startReader, and stopReader detaches them when the
 * registry gets onError.
 */
package app.payment

import app.auth3.Account
import app.core.StateHolder
import app.core.UserAgentInfo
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
import card.reader.Device
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import parsing.ResponseParser
import java.io.IOException
import java.util.UUID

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
     * Per-tag worker created by the registry. Its fallbackResolver is handed to every backend
     * callback it creates, so all replies for one reader are parsed by the same ResponseParser.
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
        private val fallbackResolver: ResponseParser = ResponseParser.create(),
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
         * Log lines from each reader carry its tag.
         */
        private val logger = Logger.readerTransactionValidator.withTag(tag)

        /**
         * Each screen state is handled inside stateStore.update, so the handlers read the current
         * connection variant and account. Both handlers send commands to the machine as side
         * effects and always return the state unchanged. Other screen states pass through
         * untouched.
         */
        private val stateListener: StateListener<ScreenState> =
            object : StateListener<ScreenState> {
                override fun onChanged(value: ScreenState) {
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
         * Unknown and disconnected both map to finished and keep the account; while finished,
         * handleStatusEvent cancels read results with a network or canceled-by-reader error.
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
         * Keeps the connection variant and replaces only the account; a null account enables the
         * missing-account checks in both handlers until a new account arrives.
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
         * Starts in progress with no account. The listeners above touch it only inside onChanged,
         * so it is initialised before any of them runs, provided startReader is called after
         * construction.
         */
        private val stateStore : MutableStateFlow<ReaderTransactionState> =
            MutableStateFlow.create(ReaderStateInProgress(null))

        /**
         * Checks an online event in order. An offline request with no account is cancelled as
         * auth-required. An offline request whose event is valid is cancelled as
         * reader-disconnected. An approved offline request becomes an issue-command request to the
         * backend, and a declined one becomes a ResponseReceived. A request that is not offline
         * aborts the session. The connection variant is not consulted here.
         */
        private fun handleCommandEvent(
            f: ReaderTransactionState,
            event: ReaderOnlineEvent
        ): ReaderTransactionState {
            if (event.onlineRequest.offline) {
                if (f.account == null) {
                    state.accept(
                        TransactionCancelEvent(
                            event.transaction.id,
                            PaymentError.AuthRequiredError(gateway)
                        )
                    )
                    // Each path sends exactly one command, so returning here keeps the later
                    // offline branch from sending a second one.
                    return f
                }

                if (event.isValid) {
                    state.accept(
                        TransactionCancelEvent(
                            event.transaction.id,
                            PaymentError.ReaderDisconnectedError(gateway)
                        )
                    )
                    return f
                }
            }

            // An offline request gets here only with an account and an event that is not valid.
            if (event.onlineRequest.offline) {
                if (event.onlineRequest.approved) {
                    sendIssueCommand(
                        event.config,
                        event.transaction,
                        event.command,
                        event.onlineRequest,
                    )
                } else {
                    // The response carries the status string, and the selected application is
                    // named after the account's merchant organization, with a fallback when any
                    // step of that chain is null.
                    state.accept(
                        SessionCommand.ResponseReceived(
                            event.transaction.id,
                            gateway.getString(
                                PaymentRequestFactory.ResourceCategory.Account,
                                ReaderStrings.STATUS_KEY
                            ),
                            SelectedApplication(f.account?.userInfo?.merchant?.organizationName ?: ""),
                            event.onlineRequest
                        )
                    )
                }
            } else {
                // A request that is not offline ends the session with the request as received; no
                // backend call is made.
                state.accept(
                    SessionCommand.SessionAborted(event.transaction.id, event.onlineRequest)
                )
            }

            return f
        }

        /**
         * Valid events are left alone. Otherwise a finished network cancels first, then a missing
         * account cancels, and in both cases a transaction allowing offline gets
         * canceled-by-reader instead. Example: disconnected, account set, offline not allowed
         * gives NetworkError; the same with offline allowed gives CanceledByReaderError.
         */
        private fun handleStatusEvent(
            f: ReaderTransactionState,
            event: ReadResultEvent
        ): ReaderTransactionState {
            if (event.isValid) return f

            if (f is ReaderStateFinished) {
                val error = if (event.transaction.isOfflineAllowed) {
                    PaymentError.CanceledByReaderError(gateway)
                } else {
                    PaymentError.NetworkError(gateway)
                }

                state.accept(TransactionCancelEvent(event.transaction.id, error))
                return f
            }

            if (f.account == null) {
                val error = if (event.transaction.isOfflineAllowed) {
                    PaymentError.CanceledByReaderError(gateway)
                } else {
                    PaymentError.AuthRequiredError(gateway)
                }

                state.accept(TransactionCancelEvent(event.transaction.id, error))
                return f
            }

            // Reached only when the event is not valid, the network is in progress and an account
            // is present.
            handleTransaction(event.config, event.rawData, event.transaction, event.command)
            return f
        }

        /**
         * Called only for approved offline requests. It sends one backend request and returns; the
         * outcome reaches the machine later through ReaderRequestCallback.
         */
        private fun sendIssueCommand(
            reader: Device,
            transaction: TransactionConfig,
            card: ReaderCommand,
            request: TransactionInfo
        ) {
            // Built from the same device info and status config as the EMV request, but in the
            // READY_TO_ISSUE_COMMAND state and without amount, currency or reader payloads.
            val json = SaleRequest.FACTORY.create(
                protocolClient,
                requestFactory.getDeviceInfo(),
                statusSource.config
            )
                .applyReferences(transaction.amountDetails)
                .withLocalUuid(transaction.id)
                .withReaderIdentifier(reader.model.getAppId(reader.firmwareVersion))
                .withEmvProtocolState("READY_TO_ISSUE_COMMAND")
                .toJsonString()

            logger.info("App -> Backend $json")

            // The profile path depends on the command's config and the reader model. The callback
            // receives the original request info so it can be copied with the payment id from the
            // reply.
            card.options.send(
                ReaderProfiles.profilePathFor(card.config, reader.model),
                json,
                ReaderRequestCallback(transaction.id, logger, state, fallbackResolver, gateway, request)
            )
        }

        /**
         * Called only from handleStatusEvent once its checks pass. Sends the reader's response
         * payloads in the RESPONSE_FROM_READER state, with amount, currency, references, local id,
         * descriptor chunks and the command name as conversation context.
         */
        private fun handleTransaction(
            reader: Device,
            list: List<ByteArray>,
            transaction: TransactionConfig,
            card: ReaderCommand
        ) {
            val builder = EmvRequestBuilder.FACTORY.create(
                protocolClient,
                requestFactory.getDeviceInfo(),
                statusSource.config
            )
                .setAmount(transaction.amount)
                .addReferences(transaction.amountDetails)
                .setLocalUuid(transaction.id)
                .setCurrency(transaction.currency)
                .setReaderIdentifier(reader.model.getAppId(reader.firmwareVersion))
                .setResponsePayloads(list)
                .setDescriptorsResponse(card.chunks)
                .setConversationContext(card.name)
                .setProtocolState("RESPONSE_FROM_READER")

            // Installments are sent only when the transaction carries a receipt option, taking its
            // count and plan.
            val installment = transaction.receiptOption
            if (installment != null) {
                builder.setInstallments(
                    installment.count,
                    installment.plan
                )
            }

            val readerConfig = transaction.readerMode
            // A gratuity amount is sent only when the gratuity setting holds an amount.
            if (readerConfig is Setting.LongSetting) {
                builder.setGratuityAmount(readerConfig.value)
            }

            val json = builder.build()

            logger.info("App -> Backend $json")

            // ResponseCallback keeps the whole transaction config, so retry events can reuse or
            // alter it and its transport errors can apply the offline fallback.
            card.options.send(
                ReaderProfiles.profilePathFor(card.config, reader.model),
                json,
                ResponseCallback(logger, state, transaction, gateway, fallbackResolver)
            )
        }

        /**
         * Attaches all three listeners on the given scheduler: connection state, account, then
         * screen states. Call once per reader; stopReader detaches the same three.
         */
        fun startReader(scheduler: Scheduler) {
            cardClient.state.addListener(commandListener, scheduler)
            terminalStateStore.addListener(terminalListener, scheduler)
            state.state.addListener(stateListener, scheduler)
        }

        /**
         * Requests already sent are not cancelled here.
         */
        fun stopReader() {
            cardClient.state.removeListener(commandListener)
            terminalStateStore.removeListener(terminalListener)
            state.state.removeListener(stateListener)
        }

        /**
         * Handles the reply to an issue-command request. An HTTP failure or a body status other
         * than 200 cancels with a backend error. An empty body cancels with an empty-response
         * error, and a 200 with an invalid payload with an empty-payload error. An IOException
         * cancels with a network error. A valid 200 aborts the session with the request info
         * re-keyed.
         */
        class ReaderRequestCallback(
            private val id: UUID,
            private val logger: Logger,
            private val state: StateMachine,
            private val resolver: ResponseParser,
            private val gateway : PaymentRequestFactory,
            private val info: TransactionInfo,
        ) : CommandOptions.Callback {
            override fun onResponse(response: CommandOptions.Response) {
                try {
                    // isSuccessful covers the HTTP response. parsed.status below is the status
                    // carried inside the body.
                    if (response.isSuccessful) {
                        val json: String? = response.body
                        logger.info("App <- Backend $json")

                        when {
                            // Null and empty bodies are both reported as an empty response.
                            json == null || json.isEmpty() -> {
                                this.state.accept(
                                    TransactionCancelEvent(
                                        id,
                                        PaymentError.EmptyResponseError(gateway)
                                    )
                                )
                            }
                            else -> {
                                val parsed = resolver.parse(json)

                                // Only body status 200 counts as success; every other value is a
                                // backend error even though the HTTP call succeeded.
                                when (parsed.status) {
                                    200 -> {
                                        when (parsed.isValid) {
                                            // The payment id is read from the reply and written
                                            // into a copy of the original request info before the
                                            // session ends.
                                            true -> this.state.accept(
                                                SessionCommand.SessionAborted(
                                                    id,
                                                    ResponseParsers.copyWithReaderId(
                                                        info,
                                                        ResponseParsers.requestCardPaymentUuid(parsed).uuid
                                                    )
                                                )
                                            )

                                            false -> this.state.accept(
                                                TransactionCancelEvent(
                                                    id,
                                                    PaymentError.EmptyPayloadError(gateway)
                                                )
                                            )
                                        }
                                    }

                                    else -> {
                                        this.state.accept(
                                            TransactionCancelEvent(
                                                id,
                                                PaymentError.BackendError(gateway, null)
                                            )
                                        )

                                        // Only body statuses 500 through 599 also close the
                                        // response, after the cancel has been sent.
                                        when (parsed.status) {
                                            in 500..599 -> response.close()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The body is not read or logged when the HTTP call itself fails.
                        logger.info("App <- Backend http code: ${response.code}")
                        this.state.accept(
                            TransactionCancelEvent(
                                id,
                                PaymentError.BackendError(gateway, null)
                            )
                        )
                    }
                } catch (e: IOException) {
                    // Only IOException is caught here; other throwables leave onResponse.
                    logger.error("Response processing failed", e)
                    this.state.accept(
                        TransactionCancelEvent(
                            id,
                            PaymentError.NetworkError(gateway)
                        )
                    )
                }
            }

            /**
             * The request produced no response; this is reported the same way as an IOException
             * during processing.
             */
            override fun onFailure(e: IOException) {
                logger.error("Request failed", e)
                this.state.accept(
                    TransactionCancelEvent(
                        id,
                        PaymentError.NetworkError(gateway)
                    )
                )
            }
        }

        /**
         * Handles the reply to an EMV request. Its transport and parsing errors mirror
         * ReaderRequestCallback, but each passes through withFallback. A valid 200 is read by its
         * protocol state. COMMUNICATION_FINISHED with TRANSACTION_APPROVED yields a
         * TransactionRequest, and any other result yields an error with a retry or cancel.
         * ISSUE_READER_COMMAND throws, and any other state cancels as unsupported.
         */
        class ResponseCallback(
            private val logger: Logger,
            private val state: StateMachine,
            private val info: TransactionConfig,
            private val gateway: PaymentRequestFactory,
            private val resolver: ResponseParser,
        ) : CommandOptions.Callback {
            // Transactions that allow the offline fallback report every failure as canceled by the reader.
            private fun withFallback(error: PaymentError) : PaymentError {
                // When offline is allowed the original error is replaced, not wrapped:
                // NetworkError, EmptyPayloadError and the rest all become CanceledByReaderError.
                return when (info.isOfflineAllowed) {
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
                            // Null and empty bodies are both an empty response, subject to the
                            // offline fallback.
                            json == null || json.isEmpty() -> {
                                this.state.accept(
                                    TransactionCancelEvent(
                                        info.id,
                                        withFallback(PaymentError.EmptyResponseError(gateway))
                                    )
                                )
                            }

                            else -> {
                                val parsed = resolver.parse(json)

                                when (parsed.status) {
                                    200 -> {
                                        when (parsed.isValid) {
                                            true -> {
                                                // The protocol state parsed here selects the event,
                                                // and it is logged before use so that unexpected
                                                // states show in the log.
                                                val protocol =
                                                    ResponseParsers.requestReceipt(
                                                        parsed
                                                    )

                                                logger.info("Processing new protocol state: ${protocol.protocolState}")

                                                val event =

                                                    when (protocol.protocolState) {
                                                        "COMMUNICATION_FINISHED" -> {
                                                            when (protocol.conversationResult) {
                                                                "TRANSACTION_APPROVED" -> {
                                                                    // An approved conversation passes the transaction
                                                                    // parsed from the reply to the machine under the
                                                                    // local id.
                                                                    TransactionRequest(
                                                                        info.id,
                                                                        ResponseParsers.requestTransaction(
                                                                            parsed
                                                                        )
                                                                    )
                                                                }

                                                                else -> {
                                                                    val conversation =
                                                                        ResponseParsers.requestPaymentStatus(
                                                                            parsed
                                                                        )

                                                                    // The two display lines are Device strings, keyed by
                                                                    // the lines of the payment-status section.
                                                                    val message = gateway.getStringByKey(
                                                                        PaymentRequestFactory.ResourceCategory.Device,
                                                                        conversation.line1
                                                                    )
                                                                    val receipt = gateway.getStringByKey(
                                                                        PaymentRequestFactory.ResourceCategory.Device,
                                                                        conversation.line2
                                                                    )

                                                                    val readerOk = info.isOfflineAllowed

                                                                    // Offline-allowed transactions get a
                                                                    // canceled-by-backend error, others a backend error;
                                                                    // both carry the display lines and
                                                                    // protocol.conversationResult, and neither goes
                                                                    // through withFallback.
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
                                                                    // with the same info only on a first attempt (no entry mode set yet). The
                                                                    // two SCA-related results always retry in the
                                                                    // ScaChallenge state.
                                                                    when (conversation.result) {
                                                                        "TRANSACTION_TIMEOUT" ->
                                                                            if (info.entryMode == ReaderAction.None) {
                                                                                TransactionWithLimits(
                                                                                    info,
                                                                                    error
                                                                                )
                                                                            } else {
                                                                                TransactionCancelEvent(
                                                                                    info.id,
                                                                                    error
                                                                                )
                                                                            }

                                                                        // Retry the transaction in the SCA challenge state.
                                                                        "DECLINED_SCA",
                                                                        "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX" -> TransactionWithLimits(
                                                                            info.withEntryMode(
                                                                                ReaderAction.ScaChallenge
                                                                            ),
                                                                            error
                                                                        )

                                                                        else -> TransactionCancelEvent(
                                                                            info.id,
                                                                            error
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        "ISSUE_READER_COMMAND" ->
                                                            throw AssertionError("State ISSUE_READER_COMMAND is not supported by this state manager")

                                                        else -> TransactionCancelEvent(
                                                            info.id,
                                                            withFallback(
                                                                PaymentError.UnsupportedConversationError(gateway)
                                                            )
                                                        )
                                                    }

                                                // Reached once per valid 200 reply. The
                                                // ISSUE_READER_COMMAND branch throws an
                                                // AssertionError instead, which the IOException
                                                // handler does not catch, so it leaves onResponse.
                                                this.state.accept(event)
                                            }

                                            // A 200 whose payload is not valid is an empty
                                            // payload, subject to the offline fallback.
                                            false -> this.state.accept(
                                                TransactionCancelEvent(
                                                    info.id,
                                                    withFallback(PaymentError.EmptyPayloadError(gateway))
                                                )
                                            )
                                        }
                                    }

                                    else -> {
                                        this.state.accept(
                                            TransactionCancelEvent(
                                                info.id,
                                                withFallback(PaymentError.BackendError(gateway, null))
                                            )
                                        )

                                        // As in ReaderRequestCallback, only body statuses 500
                                        // through 599 close the response.
                                        when (parsed.status) {
                                            in 500..599 -> response.close()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        logger.info("App <- Backend http code: ${response.code}")
                        this.state.accept(
                            TransactionCancelEvent(
                                info.id,
                                withFallback(PaymentError.BackendError(gateway, null))
                            )
                        )
                    }
                } catch (e: IOException) {
                    logger.error("Response processing failed", e)
                    this.state.accept(
                        TransactionCancelEvent(
                            info.id,
                            withFallback(PaymentError.NetworkError(gateway))
                        )
                    )
                }
            }

            /**
             * Request failures apply the offline fallback like the other transport and parsing
             * errors in this callback.
             */
            override fun onFailure(e: IOException) {
                logger.error("Request failed", e)
                this.state.accept(
                    TransactionCancelEvent(
                        info.id,
                        withFallback(PaymentError.NetworkError(gateway))
                    )
                )
            }
        }
    }

    /**
     * Guarded by the registry's monitor; readers are started and stopped outside it.
     */
    private val readers: MutableMap<String, TransactionReader> = mutableMapOf()

    /**
     * Ignores reports missing a version or state machine. A repeated tag throws inside the lock
     * before anything is replaced. Each reader gets its own ResponseParser.
     */
    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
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
                    ResponseParser.create(),
                )

            readers[tag] = builder

            builder
        }

        // Started on the registry's scheduler after the lock is released, so listener registration
        // never holds the registry lock.
        reader.startReader(clock)
    }

    override fun onError(tag: String) {
        // An unknown tag removes nothing and stops nothing.
        synchronized(this) { readers.remove(tag) }?.stopReader()
    }
}
