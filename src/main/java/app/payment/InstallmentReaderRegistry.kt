/*
 * Keeps one installment reader per tag and drives installment selection through each reader's
 * state machine. onEvent creates, records and starts a reader for a tag that reports both a
 * version and a machine, throwing on a repeated tag; onError removes and stops it. Each reader
 * watches screen states. A Refund ends in either a plain confirm or a batch command listing
 * installment options. A TerminalMessage arms a five-minute timeout that posts a result error. A
 * selection, authorisation or cancellation clears that timeout, and a selection also confirms the
 * transaction with the chosen options.
 */
package app.payment

import app.scheduler.Scheduler
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import java.util.concurrent.TimeUnit

internal class InstallmentReaderRegistry(
    private val gateway: PaymentRequestFactory,
    private val eventBus: Scheduler
) : ReaderListener {

    /**
     * Listens to the reader state, offers installment options once a purchase is confirmed
     * and fails the selection when no option is chosen within five minutes.
     */
    class Installm3xtReader(
        private val tag: String,
        private val state: StateMachine,
        private val timeoutScheduler: Scheduler,
        private val gateway: PaymentRequestFactory
    ) {
        /**
         * Includes the reader tag, so each reader cancels only its own pending task on the shared
         * scheduler.
         */
        private val timeoutTag: String = "installment_timeout_task_tag_$tag"

        private val listener: StateListener<ScreenState> = object :
            StateListener<ScreenState> {
            override fun onChanged(value: ScreenState) {
                // Screen states that match no branch are ignored.
                when (value) {
                    is Refund -> handleTransaction(value)

                    is InstallmentSelectionSource -> handleTimeoutRequest(value)

                    is TerminalMessage -> scheduleTimeout(value)

                    is TransactionEvent2.Authorised,
                    is TransactionEvent2.Cancelled -> cancelTimeout()
                }
            }
        }

        private fun handleTransaction(event : Refund) {
            val plan = event.transaction.readerConfig.allocation
            val offlineEnabled = event.transaction.readerConfig.offlineEnabled

            // Since && binds tighter than ||, this reads (a plan with more than one share) or
            // offline enabled; a single-share or missing plan with offline off confirms at once.
            if (plan != null && plan.shares.size > 1 || offlineEnabled) {
                val availableOptions = when {
                    plan == null -> {
                        listOf(
                            InstallmentOption(TransactionType.Credit, 1),
                            InstallmentOption(TransactionType.Debit, 1)
                        )
                    }

                    // Here the plan is non-null. Example: total 100, amount 150, signature
                    // required, offline on, shares 3 and 6 give Credit 3, Credit 6 and Debit 1;
                    // with offline off they give Any 3 and Any 6.
                    event.transaction.amount >= plan.total && event.transaction.isSignatureRequired -> {
                        if (offlineEnabled) {
                            plan.shares.map { InstallmentOption(TransactionType.Credit, it) } +
                                    InstallmentOption(TransactionType.Debit, 1)
                        } else {
                            plan.shares.map { InstallmentOption(TransactionType.Any, it) }
                        }
                    }

                    offlineEnabled -> {
                        listOf(
                            InstallmentOption(TransactionType.Credit, 1),
                            InstallmentOption(TransactionType.Debit, 1)
                        )
                    }

                    else -> null
                }

                // Null means a multi-share plan whose amount or signature condition fails while
                // offline is off; the transaction is then confirmed without offering options.
                val command: Command = if (availableOptions == null) {
                    Command.ConfirmCommand(event.transaction)
                } else {
                    Command.BatchCommand(
                        event.transaction.id,
                        availableOptions,
                        gateway.getString(PaymentRequestFactory.ResourceCategory.Account, ReaderStrings.ACCOUNT_KEY)
                    )
                }

                state.accept(command)
            } else {
                state.accept(Command.ConfirmCommand(event.transaction))
            }
        }

        /**
         * The timeout is cancelled before the confirm, so the pending error task is dropped once
         * options are chosen.
         */
        private fun handleTimeoutRequest(selection : InstallmentSelectionSource) {
            timeoutScheduler.cancel(timeoutTag)
            state.accept(Command.ConfirmCommand(
                selection.transaction.withReceiptOption(selection.getInstallmentOptions())
            ))
        }

        private fun cancelTimeout() {
            timeoutScheduler.cancel(timeoutTag)
        }

        private fun scheduleTimeout(event : TerminalMessage) {
            // If this is not cancelled within five minutes, the machine receives a result command
            // with an installments-timeout error for this transaction.
            timeoutScheduler.postDelayed(timeoutTag, 5, TimeUnit.MINUTES, {
                val error: PaymentError = PaymentError.InstallmentsTimeoutError(
                    gateway
                )

                state.accept(Command.ResultCommand(event.transaction.id, error))
            })
        }

        /**
         * Listener callbacks are delivered on the same scheduler that runs the timeout task.
         */
        fun start() = state.state.addListener(listener, timeoutScheduler)
        fun stop() = state.state.removeListener(listener).also { cancelTimeout() }
    }

    /**
     * Guarded by this registry's monitor; readers are started and stopped outside it.
     */
    private val readers2: MutableMap<String, Installm3xtReader> = mutableMapOf()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (version == null || stateMachine == null) return
        val reader = synchronized(this) {
            if (tag in readers2) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            val builder =
                Installm3xtReader(tag, stateMachine, eventBus, gateway)
            readers2[tag] = builder
            builder
        }
        reader.start()
    }

    override fun onError(tag: String) {
        // An unknown tag yields null, so nothing is stopped.
        synchronized(this) { readers2.remove(tag) }?.stop()
    }
}
