package app.payment

import app.payment.PaymentFlow.PaymentEvent
import app.payment.PaymentFlow.PaymentState
import app.payment3.PaymentSession
import app.state2.StateListener
import card.reader.Analytics
import card.reader.ScreenState
import card.reader.StateMachine

/**
 * The side effects of one payment: each handler watches the flow's state changes and, on entering
 * or leaving a state, subscribes to the source that state waits on (requirements, payment config,
 * readers, the reserved reader) and turns what it reports into PaymentEvents, or sends the reader
 * its command. Reducers in TransactionStoreImpl stay free of side effects.
 */
internal object PaymentHandlers {

    interface Handler {
        fun onTransition(store: TransactionStoreImpl, old: PaymentState, new: PaymentState)
    }

    /** CheckingRequirements waits on the requirement checker. */
    private object Requirements : Handler {
        override fun onTransition(store: TransactionStoreImpl, old: PaymentState, new: PaymentState) {
            if (old !is PaymentState.CheckingRequirements && new is PaymentState.CheckingRequirements) {
                store.listen("requirements", store.analytics.state, StateListener<Analytics.Result> {
                    when (it) {
                        is Analytics.Result.Finished -> store.dispatch(PaymentEvent.RequirementsGranted)
                        is Analytics.Result.Failed -> store.dispatch(PaymentEvent.RequirementsDenied(it.denials))
                    }
                })
            } else if (new !is PaymentState.CheckingRequirements) {
                store.stopListening("requirements")
            }
        }
    }

    /** LoadingPaymentInfo waits on the payment configuration. */
    private object PaymentInfo : Handler {
        override fun onTransition(store: TransactionStoreImpl, old: PaymentState, new: PaymentState) {
            if (old !is PaymentState.LoadingPaymentInfo && new is PaymentState.LoadingPaymentInfo) {
                store.listen("config", store.configState, StateListener<PaymentSession.State> {
                    when (it) {
                        is PaymentSession.State.HasConfiguration -> store.dispatch(PaymentEvent.PaymentInfoEvent(it.config))
                        is PaymentSession.State.NoConfiguration, is PaymentSession.State.Offline ->
                            store.dispatch(PaymentEvent.NoPaymentConfig)
                        else -> {}
                    }
                })
            } else if (new !is PaymentState.LoadingPaymentInfo) {
                store.stopListening("config")
            }
        }
    }

    /** LoadingReaders waits on the list of readers. */
    private object Readers : Handler {
        override fun onTransition(store: TransactionStoreImpl, old: PaymentState, new: PaymentState) {
            if (old !is PaymentState.LoadingReaders && new is PaymentState.LoadingReaders) {
                store.listen("readers", store.readerStateSource.getState(), StateListener<ReaderStateSource.ReaderStateValue> {
                    when (it) {
                        is ReaderStateSource.ReaderStateValue.StateReady -> store.dispatch(PaymentEvent.AvailableReaders(it.readers))
                        is ReaderStateSource.ReaderStateValue.StateFailed -> store.dispatch(PaymentEvent.AvailableReaders(emptyList()))
                        else -> {}
                    }
                })
            } else if (new !is PaymentState.LoadingReaders) {
                store.stopListening("readers")
            }
        }
    }

    /**
     * From the reservation on, every reader state is handed to the flow, and the reader gets the
     * transaction once the flow is Preparing and the user's cancel once it is Canceling.
     */
    private object Reader : Handler {
        override fun onTransition(store: TransactionStoreImpl, old: PaymentState, new: PaymentState) {
            val machine = stateMachineOf(new)
            if (machine != null && stateMachineOf(old) !== machine) {
                store.listen("reader", machine.state, StateListener<ScreenState> {
                    store.dispatch(PaymentEvent.UpdateReaderState(it))
                })
            } else if (machine == null) {
                store.stopListening("reader")
            }
            if (old !is PaymentState.Preparing && new is PaymentState.Preparing) {
                new.stateMachine.accept(SessionCommand.TransactionStarted(new.session))
            }
            if (old !is PaymentState.UploadingSignature && new is PaymentState.UploadingSignature) {
                new.stateMachine.accept(SessionCommand.ReaderAttached(new.session.id, new.tierTable))
            }
            if (old !is PaymentState.SelectingInstallment && new is PaymentState.SelectingInstallment) {
                new.stateMachine.accept(Command.SignatureCommand(new.session.id, new.option))
            }
            // The reader machines take the user's cancel as the transaction's failure (CancelRequested they refuse).
            if (old !is PaymentState.Canceling && new is PaymentState.Canceling) {
                new.stateMachine.accept(SessionCommand.CommandFailed(new.session.id, PaymentError.CanceledByUserError(store.requestFactory)))
            }
        }
    }

    fun stateMachineOf(state: PaymentState): StateMachine? = when (state) {
        is PaymentState.ReservingReader -> state.stateMachine
        is PaymentState.WaitingReaderConnected -> state.stateMachine
        is PaymentState.Preparing -> state.stateMachine
        is PaymentState.WaitingForGratuity -> state.stateMachine
        is PaymentState.WrongGratuityValue -> state.stateMachine
        is PaymentState.PinEntrance -> state.stateMachine
        is PaymentState.Initializing -> state.stateMachine
        is PaymentState.PresentCard -> state.stateMachine
        is PaymentState.CardPresented -> state.stateMachine
        is PaymentState.Authorizing -> state.stateMachine
        is PaymentState.RequireSignature -> state.stateMachine
        is PaymentState.UploadingSignature -> state.stateMachine
        is PaymentState.Approved -> state.stateMachine
        is PaymentState.RemoveCard -> state.stateMachine
        is PaymentState.Canceling -> state.stateMachine
        is PaymentState.SelectInstallmentState -> state.stateMachine
        is PaymentState.SelectingInstallment -> state.stateMachine
        else -> null
    }

    val handlers: List<Handler> = listOf(Requirements, PaymentInfo, Readers, Reader)
}
