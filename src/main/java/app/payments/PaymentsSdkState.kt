/*
 * Holds the running SDK's components and drives their start and stop through a small state
 * machine. start and stop post StartAction or StopAction to the scheduler, reader update events
 * arrive through onChanged as connect or disconnect actions, and dispatch reduces the current
 * state with each action. mutate compares old and new state: crossing from Stopped into Idle or
 * Active starts the scanner, the reader store, the update listener and the lifecycle hooks, and
 * crossing back stops them. SdkStateRegistry keeps the single instance that the PaymentsSdk
 * companion reads.
 */
package app.payments

import app.bluetooth.Scanner
import app.core.AppService
import app.network2.NetworkMonitor
import app.state2.MutableStateFlow
import app.state2.StateListener
import app.payment.PaymentSession
import app.reader.ReaderStore
import app.reader2.ScannerFactory
import app.refund2.RefundStore
import app.scheduler.Scheduler
import app.session.SessionManager
import app.tracking.EventTracker
import card.reader.PaymentRequestFactory
import reader.update.UpdateNotificationManager
import reader.update.UpdateNotificationManager.UpdateState

class PaymentsSdkState(
    override val dataStore: PaymentRequestFactory,
    val paymentsCache: Scanner,
    val accountManager: QrCodeSource,
    val printerManager: PaymentSession,
    private val sessionManager: SessionManager,
    val configRepository: ScannerFactory,
    val transactionManager: RefundStore,
    override val eventTracker: EventTracker,
    private val readerConfigPresenter: ReaderStore,
    private val readerManager: UpdateNotificationManager,
    private val lifecycleHooks: AppService,
    private val scheduler: Scheduler,
    private val stateMachine: NetworkMonitor
) : PaymentsSdk, StateListener<UpdateState>, GetRequest {

    private val stateHolder: MutableStateFlow<State> = MutableStateFlow.create(State.StoppedState, ::mutate)
    private val icePresenter = readerConfigPresenter.preferences
    private val versionName = "1.30.1"
    private val versionCode = 13001

    /**
     * Given to stateHolder at creation. Only the boundary between StoppedState and the SdkState
     * states counts, and moves between Idle and Active trigger nothing. The update listener is
     * added here, so onChanged gets events only while the state is Idle or Active.
     */
    private fun mutate(oldState: State, newState: State) {
        (oldState is SdkState).let { wasActive ->
            val isActive = newState is SdkState
            if (!wasActive && isActive) {
                paymentsCache.start()
                readerConfigPresenter.dispatch(ReaderStore.Action.Start)
                readerManager.state.addListener(this, scheduler)
                lifecycleHooks.start()
            }
            if (wasActive && !isActive) {
                paymentsCache.stop()
                readerConfigPresenter.dispatch(ReaderStore.Action.Stop)
                readerManager.state.removeListener(this)
                lifecycleHooks.stop()
            }
        }
    }

    sealed class State {
        class ActiveState(val isActive: Boolean) : State(), SdkState
        object IdleState : State(), SdkState
        object StoppedState : State()
    }

    sealed class SdkAction {
        object ReaderDisconnectedAction : SdkAction()
        object ReaderConnectedAction : SdkAction()
        object StartAction : SdkAction()
        object StopAction : SdkAction()
    }

    /**
     * Marks the states in which components run; mutate tests for it.
     */
    interface SdkState

    private fun dispatch(action: SdkAction) {
        stateHolder.update { it.reduce(action) }
    }

    /**
     * Example: Stopped plus Start gives Idle and starts everything, and a reader connect gives
     * Active(false). A stop while connected gives Active(true), so components keep running until
     * the later disconnect gives Stopped, and only then does mutate stop them. A Start in
     * Active(true) cancels the pending stop and returns to Active(false).
     */
    fun State.reduce(action: SdkAction): State =
        when (this) {
            is State.IdleState -> reduceActive(this, action)
            is State.StoppedState -> reduceIdle(this, action)
            is State.ActiveState -> reduceVisible(this, action)
        }

    private fun reduceActive(state: State.IdleState, action: SdkAction): State =
        when (action) {
            is SdkAction.ReaderConnectedAction -> State.ActiveState(isActive = false)
            is SdkAction.ReaderDisconnectedAction -> state
            is SdkAction.StopAction -> State.StoppedState
            is SdkAction.StartAction -> state
        }

    private fun reduceIdle(state: State.StoppedState, action: SdkAction): State =
        when (action) {
            is SdkAction.ReaderConnectedAction -> state
            is SdkAction.ReaderDisconnectedAction -> state
            is SdkAction.StartAction -> State.IdleState
            is SdkAction.StopAction -> state
        }

    private fun reduceVisible(state: State.ActiveState, action: SdkAction): State =
        when (action) {
            is SdkAction.ReaderConnectedAction -> state
            is SdkAction.ReaderDisconnectedAction -> if (state.isActive) State.StoppedState else State.IdleState
            is SdkAction.StartAction -> if (state.isActive) State.ActiveState(isActive = false) else state
            is SdkAction.StopAction -> if (state.isActive) state else State.ActiveState(isActive = true)
        }

    override fun onChanged(event: UpdateState) {
        when (event) {
            is UpdateState.Active -> dispatch(SdkAction.ReaderConnectedAction)
            is UpdateState.Idle -> dispatch(SdkAction.ReaderDisconnectedAction)
        }
    }

    /**
     * The state change goes through the scheduler, while the network monitor starts at once on the
     * caller's thread.
     */
    override fun start() {
        scheduler.post { dispatch(SdkAction.StartAction) }
        stateMachine.start()
    }

    override fun stop() {
        scheduler.post { dispatch(SdkAction.StopAction) }
    }
}

/** The one running SDK: set by PaymentsSdk.initialize once the graph is built, read by its accessors. */
object SdkStateRegistry {
    @Volatile
    private var state: PaymentsSdkState? = null

    fun get(): PaymentsSdkState? = state

    fun set(state: PaymentsSdkState) {
        this.state = state
    }
}
