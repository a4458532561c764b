/*
 * Defines the payment screens' contract, actions in and states out, and PaymentStore, the
 * implementation the factory builds from a PaymentSession. A Start action makes the store listen
 * to the session, publish a scheduling state and ask the session to schedule a transaction. From
 * then on the store follows the newest transaction in the session's active state and turns each
 * PaymentFlow state into a contract state through toState. Other actions become PaymentFlow events
 * on that transaction. The store's listeners run on Scheduler.main(), and Stop detaches them but
 * keeps the followed transaction.
 */
package payment.flow

import app.payment.InstallmentOption
import app.payment.PaymentError
import app.payment.PaymentFlow
import app.payment.PaymentReference
import app.payment.PaymentSession
import app.payment.SelectedApplication
import app.payment.SignatureRequirement
import app.payment.TerminalInfo
import app.payment.TierTable
import app.payment.TransactionConfig
import app.payment.AmountType
import app.payment.CardReadMethod
import app.payment.DeviceInfo
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import viewmodel.StateViewModel
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import card.reader.Requirement

/**
 * state and dispatch come from StateViewModel and are supplied by PaymentStore. Because the
 * companion is named factory, create can be called as PaymentContract.create or as
 * PaymentContract.factory.create.
 */
interface PaymentContract : StateViewModel<PaymentContract.State, PaymentContract.Action> {
    /**
     * Payment store factory.
     */
    companion object factory {
        /**
         * Creates the PaymentStore from PaymentSession.
         *
         * @param session - session state
         */
        fun create(session: PaymentSession): PaymentContract {
            // Each call returns a new store with its own state subject and listeners. It starts at
            // InitialState.INSTANCE and follows nothing until Start is dispatched.
            return PaymentStore(session)
        }
    }

    /**
     * An [Action] represents either a user input or some sort of external event.
     *
     * @see [Action.Start]
     * @see [Action.Stop]
     */
    sealed class Action {
        /**
         * amount, reference and features are passed unchanged into both SchedulingState and the
         * session's ScheduleTransaction. toString leaves them out, so the text form of this action
         * carries no amount or reference.
         */
        class Start(val amount: Long, val reference: PaymentReference, val features: Long) : Action() {
            override fun toString(): String {
                return "Start"
            }
        }

        /**
         * Detaches the store's listeners but keeps the followed flow and the last published state.
         * A later Start therefore reattaches to that same flow instead of scheduling a new
         * transaction.
         */
        object Stop : Action() {
            override fun toString(): String {
                return "Stop"
            }
        }

        /**
         * Forwarded as PaymentFlow.PaymentEvent.UploadSignature, carrying the same TierTable.
         */
        class UploadSignature(val signature: TierTable) : Action() {
            override fun toString(): String {
                return "UploadSignature"
            }
        }

        class SelectInstallment(val installment: InstallmentOption) : Action() {
            override fun toString(): String {
                return "SelectInstallment"
            }
        }

        /**
         * Forwarded as PaymentFlow.PaymentEvent.Cancel. While no transaction is followed, it has
         * no effect.
         */
        object Cancel : Action() {
            override fun toString(): String {
                return "Cancel"
            }
        }

        /**
         * appIndex goes to SelectPaymentsApp unchanged. The store does not check it against the
         * number of listed apps.
         */
        class SelectApp(val appIndex: Int) : Action() {
            override fun toString(): String {
                return "SelectApp"
            }
        }

        /**
         * gratuity has a private setter, so only this class can change it. dispatch forwards it to
         * SelectGratuity as it is, null included.
         */
        class SelectGratuity protected constructor() : Action() {
            var gratuity: Long? = null
                private set

            override fun toString(): String {
                return "SelectGratuity"
            }
        }

        /**
         * The store accepts both Show and Hide, but changes nothing for them. dispatch maps both
         * to Unit, and the flow gets no event.
         */
        object ShowAvailableAccessibilityModes : Action() {
            override fun toString(): String {
                return "ShowAvailableAccessibilityModes"
            }
        }

        object HideAvailableAccessibilityModes : Action() {
            override fun toString(): String {
                return "HideAvailableAccessibilityModes"
            }
        }

        /**
         * When accessibilityMode is null, the store drops this action and the flow gets no event.
         */
        class SelectAccessibilityMode protected constructor() : Action() {
            var accessibilityMode: card.reader.AccessibilityFeature? = null
                private set

            override fun toString(): String {
                return "SelectAccessibilityMode"
            }
        }

        /**
         * dispatch reads only modes and forwards it as ConfigureAccessibilityMode. A null modes
         * drops the action.
         */
        class ConfigureAccessibilityMode protected constructor() : Action() {
            var selectedMode: card.reader.AccessibilityFeature? = null
                private set
            var modes: card.reader.AccessibilityConfig? = null
                private set

            override fun toString(): String {
                return "ConfigureAccessibilityMode"
            }
        }

        /**
         * Becomes the flow's CancelAccessibilityConfiguration event.
         */
        object CancelAccessibilityMode : Action() {
            override fun toString(): String {
                return "CancelAccessibilityMode"
            }
        }
    }

    /**
     * Has no members, so it adds nothing to implement. It only groups the State interfaces that
     * extend it, which can be matched with an is-check.
     */
    interface ActiveState {
    }

    /**
     * A state that knows the tag of the reader it reserves.
     */
    interface ReaderTagAware {
    }

    /**
     * Root type of everything the store's state flow carries. The nested interfaces add only the
     * data a screen reads, often the payment's TransactionConfig and TerminalInfo.
     */
    interface State {
        /**
         * Interfaces with no members are told apart only by type, so a screen has to match them
         * with is-checks. Adding a member to one means every class implementing it must supply
         * that member. None of the Action-named interfaces extends ActiveState.
         */
        interface TimedState : State {
        }

        interface InitialAction : State {
        }

        interface FailedAction : State {
            val error: PaymentError
        }

        interface AppsListAction : State {
            val reader: TransactionConfig
            val terminal: TerminalInfo
            val appIds: List<String>
        }

        interface PinEntranceAction : State {
            val reader: TransactionConfig
            val terminal: TerminalInfo
            val pinRetries: Int
            val isContactless: Boolean
        }

        interface PresentCardAction : State {
            val reader: TransactionConfig
            val terminal: TerminalInfo
        }

        interface RebootAction : State {
        }

        interface ReaderOffAction : State {
            val terminal: TerminalInfo
        }

        interface UpdatingAction : State {
        }

        interface SignatureAction : State {
            val reader: TransactionConfig
            val terminal: TerminalInfo
            val signatureRequest: SelectedApplication
            val signatureConfig: SignatureRequirement
        }

        interface RequirementsAction : State {
            val requirements: List<Requirement>
        }

        interface GratuityAction : State {
            val gratuityConfig: DeviceInfo
        }

        interface WrongPinAction : State {
        }

        interface ConfigureAccessibilityModeState : State {
        }

        interface ConfiguringAccessibilityModeState : State {
        }

        /**
         * From here through ConnectingToTransactionState, every state also extends ActiveState.
         */
        interface PinEntranceState : State, ActiveState {
            val requirements: List<Requirement>
        }

        interface CancelingAccessibilityModeState : State, ActiveState {
        }

        interface CardPresentedState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface ConnectingState : State, ActiveState {
            val terminal: TerminalInfo
        }

        interface SelectAccessibilityModeState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface SelectInstallmentState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface InitialState : State, ActiveState {
        }

        interface RequireSignatureState : State, ActiveState {
        }

        interface FailedState : State, ActiveState {
        }

        interface ReaderSwitchedOffState : State, ActiveState {
            val config: TransactionConfig
            val installments: List<InstallmentOption>
        }

        interface ReaderState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val amountType: AmountType
        }

        interface ReaderRebootingState : State, ActiveState {
        }

        interface ErrorState : State, ActiveState {
            val deviceInfo: DeviceInfo
        }

        interface ReaderUpdatingState : State, ActiveState {
        }

        interface ConnectingToTransactionState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        /**
         * From here to ApprovedState, only ConnectReaderState, ConnectingToReaderState and
         * PaymentAppsListState extend ActiveState. An is ActiveState check rejects the rest.
         */
        interface PresentCardState : State {
        }

        interface CancelingState : State {
        }

        interface ProcessingState : State {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface ConnectReaderState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val tags: List<String>
        }

        interface ConnectingToReaderState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val pinRetries: Int
            val contactless: Boolean
        }

        interface SelectingGratuityState : State {
        }

        interface TransactionState : State {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface PaymentAppsListState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val selectedApplication: SelectedApplication
            val signatureRequirement: SignatureRequirement
        }

        interface RequirementsDeniedState : State {
        }

        interface ReservingReaderState : State {
        }

        interface AuthorizingState : State {
            val event: PaymentFlow.PaymentArguments
        }

        interface CompletedState : State {
            val error: PaymentError
        }

        interface ApprovedState : State {
        }

        /*
         * The screens' names for the states (CardPaymentActivity, ReaderViewModel, BasePaymentFragment):
         * each state class implements the ones it stands for. Before the card is read a state is
         * Starting or Connecting (back cancels at once); from the card presented on it is Waiting
         * (back asks to confirm); Done and ReadyToPay end it (back closes).
         */
        interface Idle : State
        interface Searching : State
        interface Starting : State
        interface Connecting : State {
            val terminalInfo: TerminalInfo
            val transactionConfig: TransactionConfig
        }
        interface WakingUp : State {
            val terminalInfo: TerminalInfo
            val transactionConfig: TransactionConfig
        }
        interface Ready : State {
            val terminalInfo: TerminalInfo
            val transactionConfig: TransactionConfig
        }
        interface DeviceFound : State {
            val device: TerminalInfo
        }
        interface DeviceReady : State {
            val device: TerminalInfo
        }
        interface PowerOn : State {
            val reader: TerminalInfo
        }
        interface Waiting : State
        interface Done : State
        interface ReadyToPay : State
        interface Ignored : State
        interface Unchanged : State
        interface CardReader : State
        interface Presented : State
        interface Tipping : State
        interface BillDetail : State
        interface Loading : State
        interface LoadingMessage : State
        interface LoadingStatus : State
        interface ReaderPrompt : State
        interface ReaderPromptAlt : State
        interface ReaderPromptRetry : State
        interface QrCode : State
        interface IconAnimation : State
        interface Authentication : State
        interface PresentingState : State {
            val terminal: TerminalInfo
            val config: TransactionConfig
        }
        interface AppSelectionState : State {
            val terminal: TerminalInfo
            val config: TransactionConfig
            val appNames: List<String>
        }
        interface ReadyState : State {
            val terminal: TerminalInfo
            val config: TransactionConfig
        }
        /**
         * Of the screen-named states, only PinEntry carries the PaymentFlow itself, next to its
         * TransactionConfig.
         */
        interface PinEntry : State {
            val transaction: PaymentFlow
            val transactionConfig: TransactionConfig
            val enteredDigits: Int
            val pinBypassVisible: Boolean
        }
        interface Processing : State {
            val reader: TerminalInfo
            val transactionConfig: TransactionConfig
        }
        interface Signature : State
        interface ErrorResult : State {
            val error: PaymentError
        }
        interface Completed : State {
            val reader: PaymentFlow.PaymentArguments
        }
        interface ConnectingReader : State
        interface ReaderConnected : State
        interface Approved : State
        interface Declined : State
        interface Cancelled : State
        interface Cancelling : State
        interface PresentCard : State
        interface CardInserted : State
        interface CardRemoved : State
        interface SelectApplication : State
        interface SelectAccount : State
        interface ConfirmAmount : State
        interface PinRequested : State
        interface TimedOut : State
        interface Authorizing : State
        interface Receipt : State
        interface SelectInstallments : State
        interface Retry : State
        interface Warning : State
    }
    /**
     * What a screen shows once per state, delivered like the states.
     */
    interface Event : State {
        interface Requirements : Event {
            val requirements: List<Requirement>
        }

        interface BillLoaded : Event {
            val config: TransactionConfig
            val installments: List<InstallmentOption>
        }

        /**
         * A separate type from PaymentContract.Failed and State.FailedAction. As an Event it is
         * also a State, and it carries the PaymentError.
         */
        interface Failed : Event {
            val error: PaymentError
        }

        /**
         * Shares its name with State.IconAnimation but is a separate type. Inside Event, the
         * simple name IconAnimation means this one.
         */
        interface IconAnimation : Event

        /** The card's application as the reader names it, and the payment it signs for. */
        interface SignatureRequest : Event {
            val reader: TransactionConfig
            val signatureRequest: SelectedApplication
        }
    }

    /**
     * A reader failure the payment can go on from (the reader's update failed): back cancels at once.
     */
    interface Failed : State
}


/**
 * The states of one payment as the screens follow it: each implementation holds the PaymentFlow
 * it came from.
 */
internal interface PaymentStateMachine {
    /**
     * Every interface here extends PaymentContract.State and declares no members of its own. The
     * store can therefore publish any of them on its state flow.
     */
    interface State : PaymentContract.State {
        interface Authorizing : State
        interface Canceling : State
        interface CardPresented : State
        interface Completed : State
        interface ConfigureAccessibilityMode : State
        interface ConnectReader : State
        interface ConnectingToReader : State
        interface ConnectingToTransaction : State
        interface SelectAccessibilityMode : State
        interface SelectInstallment : State
        interface SelectingGratuity : State
        interface StartingTransaction : State
        interface UpdateFailed : State
        interface UploadSignature : State
        interface UploadingSignature : State
        interface WaitingCardRemoval : State
        interface WaitingForGratuity : State
        interface WaitingForReader : State
        interface WakingUpReader : State
    }

    interface InstallmentChoice
}

interface TransactionTracker {
    /**
     * Has the same member as PaymentStore.HasTransaction but is an unrelated type. An object
     * implementing one is not an instance of the other.
     */
    interface HasTransaction {
        val transaction: PaymentFlow
    }
}

/**
 * Follows the session's newest payment: [PaymentContract.Action.Start] schedules it in the
 * session, every state of its PaymentFlow becomes a [PaymentContract.State], and the user's
 * actions become the flow's events.
 */
internal class PaymentStore(private val session: PaymentSession) : PaymentContract {
    /**
     * Nested in the store and separate from TransactionTracker.HasTransaction, so an is-check
     * against one does not match the other.
     */
    interface HasTransaction {
        val transaction: PaymentFlow
    }

    /**
     * Starts at the shared InitialState.INSTANCE. dispatch compares the current value against that
     * exact object with ===, so scheduling is only possible while this initial object is still
     * current.
     */
    private val stateSubject = MutableStateFlow.create<PaymentContract.State>(InitialState.INSTANCE)
    /**
     * The same subject, exposed read-only. Collectors see every update made through stateSubject.
     */
    override val state: StateFlow<PaymentContract.State> = stateSubject
    /**
     * The transaction being followed. Only sessionListener assigns it, and flowListener and
     * dispatch read it. It stays null until the session reports an active session with at least
     * one transaction.
     */
    private var flow: PaymentFlow? = null
    /**
     * Makes Start add the session and flow listeners once per Start/Stop cycle. Stop clears it, so
     * the next Start adds them again.
     */
    private var following = false

    /**
     * Runs on the main scheduler for each state of the followed flow and replaces the published
     * state with toState's mapping. It uses the flow field as it is when the listener fires, and
     * does nothing while that field is null.
     */
    private val flowListener = StateListener<PaymentFlow.PaymentState> { value ->
        flow?.let { current -> stateSubject.update { toState(current, value) } }
    }

    /**
     * Only an ActiveSessionState yields a transaction, and only the last one in its list is taken.
     * Any other session state, an empty list, or the same flow again (compared by identity) leaves
     * the followed flow and its listener as they are.
     */
    private val sessionListener = StateListener<PaymentSession.SessionState> { value ->
        val newest = (value as? PaymentSession.SessionState.ActiveSessionState)?.transactions?.lastOrNull()
        if (newest != null && newest !== flow) {
            // The shared flowListener is taken off the previous transaction first, so that
            // transaction's later states no longer replace the new one's.
            flow?.state?.removeListener(flowListener)
            flow = newest
            newest.state.addListener(flowListener, Scheduler.main())
        }
    }

    override fun dispatch(action: PaymentContract.Action) {
        // Captured once, so each branch below works on this one snapshot of the followed flow.
        val current = flow
        // Actions other than Start and Stop go to the followed flow as PaymentFlow events. With no
        // flow yet (current is null) they are dropped, and Show/HideAvailableAccessibilityModes
        // are never forwarded.
        when (action) {
            is PaymentContract.Action.Start -> {
                if (!following) {
                    following = true
                    session.state.addListener(sessionListener, Scheduler.main())
                    // On the first Start the flow is still null, because only sessionListener sets
                    // it. This line matters after a Stop: it puts back the flow listener that Stop
                    // removed, without scheduling a new transaction.
                    current?.state?.addListener(flowListener, Scheduler.main())
                }
                // Scheduling needs both no followed flow and the untouched initial state. After
                // the first Start the state is SchedulingState, so a Start dispatched twice before
                // the session reports the transaction produces only one ScheduleTransaction.
                if (current == null && stateSubject.value === InitialState.INSTANCE) {
                    // Publishing before calling the session makes the === check above fail for any
                    // later Start.
                    stateSubject.update { SchedulingState(action.amount, action.reference, action.features) }
                    session.dispatch(PaymentSession.SessionAction.ScheduleTransaction(action.amount, action.reference, action.features))
                }
            }
            is PaymentContract.Action.Stop -> {
                following = false
                // Removing the listeners leaves flow and the published state in place. Actions
                // dispatched after Stop still reach that flow, but its new states are no longer
                // published.
                session.state.removeListener(sessionListener)
                current?.state?.removeListener(flowListener)
            }
            is PaymentContract.Action.UploadSignature -> current?.dispatch(PaymentFlow.PaymentEvent.UploadSignature(action.signature))
            is PaymentContract.Action.SelectInstallment -> current?.dispatch(PaymentFlow.PaymentEvent.SelectInstallment(action.installment))
            is PaymentContract.Action.Cancel -> current?.dispatch(PaymentFlow.PaymentEvent.Cancel)
            is PaymentContract.Action.SelectApp -> current?.dispatch(PaymentFlow.PaymentEvent.SelectPaymentsApp(action.appIndex))
            is PaymentContract.Action.SelectGratuity -> current?.dispatch(PaymentFlow.PaymentEvent.SelectGratuity(action.gratuity))
            is PaymentContract.Action.SelectAccessibilityMode -> action.accessibilityMode?.let { current?.dispatch(PaymentFlow.PaymentEvent.SelectAccessibilityMode(it)) }
            is PaymentContract.Action.ConfigureAccessibilityMode -> action.modes?.let { current?.dispatch(PaymentFlow.PaymentEvent.ConfigureAccessibilityMode(it)) }
            is PaymentContract.Action.CancelAccessibilityMode -> current?.dispatch(PaymentFlow.PaymentEvent.CancelAccessibilityConfiguration)
            is PaymentContract.Action.ShowAvailableAccessibilityModes, is PaymentContract.Action.HideAvailableAccessibilityModes -> Unit
        }
    }

    /**
     * Several flow states share one contract state: Initial, CheckingRequirements and
     * LoadingPaymentInfo become ConnectingToTransactionState, and LoadingReaders,
     * NoReaderAvailable and SelectReaderState become ConnectReaderState. Some fields are reduced
     * on the way. ReservingReader keeps only the reader's id, PaymentAppList keeps only the apps'
     * names, and PinEntrance keeps a contactless flag that is true only for
     * CardReadMethod.Contactless. ReaderUpdating's progress passes through toInt(), so a
     * fractional 42.9 becomes 42. Completed and Failed carry no flow. With no else branch, a new
     * PaymentFlow.PaymentState subtype needs a case here before this compiles.
     */
    private fun toState(flow: PaymentFlow, state: PaymentFlow.PaymentState): PaymentContract.State = when (state) {
        is PaymentFlow.PaymentState.Initial -> ConnectingToTransactionState(flow)
        is PaymentFlow.PaymentState.CheckingRequirements -> ConnectingToTransactionState(flow)
        is PaymentFlow.PaymentState.RequirementsDeniedState -> RequirementsDeniedState(state.requirements, state.transaction, flow)
        is PaymentFlow.PaymentState.LoadingPaymentInfo -> ConnectingToTransactionState(flow)
        is PaymentFlow.PaymentState.LoadingReaders -> ConnectReaderState(state.session, flow)
        is PaymentFlow.PaymentState.NoReaderAvailable -> ConnectReaderState(state.session, flow)
        is PaymentFlow.PaymentState.SelectReaderState -> ConnectReaderState(state.session, flow)
        is PaymentFlow.PaymentState.ReservingReader -> ReservingReaderState(state.reader.id, state.session, flow)
        is PaymentFlow.PaymentState.WaitingReaderConnected -> WaitingForReaderState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.WaitingReaderTurnedOn -> ReaderSwitchedOffState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.WakingUpReader -> WakingUpReaderState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.ReaderUpdating -> ReaderUpdatingState(state.session, state.reader, state.progress.toInt(), flow)
        is PaymentFlow.PaymentState.UpdateFailed -> UpdateFailedState(state.session, state.reader, state.failure, flow)
        is PaymentFlow.PaymentState.ReaderRebooting -> ReaderRebootingState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.Preparing -> ConnectingToReaderState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.WaitingForGratuity -> WaitingForGratuityState(state.session, state.reader, flow, state.amountType, state.index, state.enabled)
        is PaymentFlow.PaymentState.SelectingGratuity -> SelectingGratuityState(state.session, state.reader, flow, state.amountType, state.gratuity)
        is PaymentFlow.PaymentState.WrongGratuityValue -> WrongGratuityState(state.session, state.reader, flow, state.amountType, state.deviceInfo)
        is PaymentFlow.PaymentState.SelectInstallmentState -> SelectInstallmentState(state.options, state.session, flow)
        is PaymentFlow.PaymentState.SelectingInstallment -> SelectingInstallmentState(state.option, state.session, flow)
        is PaymentFlow.PaymentState.Initializing -> StartingTransactionState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.PresentCard -> PresentCardState(state.session, state.reader, state.features, flow)
        is PaymentFlow.PaymentState.PreparingAccessibilityConfiguration -> SelectingAccessibilityModeState(state.session, state.reader, state.feature, flow)
        is PaymentFlow.PaymentState.AccessibilityConfiguration -> ConfigureAccessibilityModeState(state.session, state.reader, state.feature, flow, state.configs)
        is PaymentFlow.PaymentState.AccessibilityConfigurationState -> ConfiguringAccessibilityModeState(state.session, state.reader, state.feature, state.config, flow)
        is PaymentFlow.PaymentState.CancelAccessibilityMode -> CancelingAccessibilityModeState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.CardPresented -> CardPresentedState(state.session, state.reader, state.card, flow)
        is PaymentFlow.PaymentState.PaymentAppList -> PaymentAppsListState(state.session, state.reader, state.card, state.apps.map { it.name }, flow)
        is PaymentFlow.PaymentState.SelectingPaymentApp -> SelectingPaymentsAppState(state.session, state.reader, state.card, state.app.index, flow)
        is PaymentFlow.PaymentState.PinEntrance -> PinEntranceState(state.card == CardReadMethod.Contactless, state.attempts, state.session, state.reader, flow, state.enabled)
        is PaymentFlow.PaymentState.WrongPin -> WrongPinState(state.locked, state.canRetry, state.session, state.reader, flow)
        is PaymentFlow.PaymentState.Authorizing -> AuthorizingState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.RequireSignature -> RequireSignatureState(state.session, state.reader, state.signatureRequirement, state.selectedApplication, flow)
        is PaymentFlow.PaymentState.UploadingSignature -> UploadingSignatureState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.Approved -> ApprovedState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.RemoveCard -> WaitingCardRemovalState(state.session, state.reader, flow)
        is PaymentFlow.PaymentState.Canceling -> CancelingState(flow)
        is PaymentFlow.PaymentState.Completed -> CompletedState(state.session, state.reader, state.arguments)
        is PaymentFlow.PaymentState.Failed -> FailedState(state.error)
    }
}
