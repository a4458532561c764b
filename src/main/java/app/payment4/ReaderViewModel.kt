/*
 * Keeps a small screen-level selection state machine in step with a payment store and with the
 * view's own actions. Each store state passes through selectionFor and each view action through
 * reduceSelection, both inside updates of the same selection flow, so each step starts from the
 * current selection. Some transitions send Cancel back to the store. Both the raw store state and
 * the selection are exposed as LiveData for the view.
 */
package app.payment4

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import livedata.toLiveData
import app.payment.Setting
import app.payments.PaymentsSdk
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import payment.flow.PaymentContract

class ReaderViewModel : ViewModel() {
    sealed class SelectionState {
        /**
         * Marks that the view asked to open while the reader was busy; the wrapped state keeps
         * following store updates until Close or Cancel resolves it.
         */
        class Pending(val wrapped: SelectionState) : SelectionState()
        object Idle : SelectionState()
        object Ready : SelectionState()
        object Connecting : SelectionState()
        object Waiting : SelectionState()
        object Done : SelectionState()
    }

    sealed class ViewAction {
        object Open : ViewAction()
        object Cancel : ViewAction()
        object Close : ViewAction()
    }

    private val selection = MutableStateFlow.create<SelectionState>(SelectionState.Idle)
    private val store = PaymentContract.factory.create(PaymentsSdk.printerState)
    val storeStateLive: LiveData<PaymentContract.State> = store.state.toLiveData()
    private val storeListener = object : StateListener<PaymentContract.State> {
        override fun onChanged(value: PaymentContract.State) {
            selection.update { value.selectionFor(it) }
        }
    }

    val selectionLive: LiveData<SelectionState> = selection.toLiveData()
    fun sendAction(action: PaymentContract.Action) {
        store.dispatch(action)
    }

    init {
        // This registration must come after the storeListener declaration, because Kotlin runs
        // property initializers and init blocks in textual order. Store updates arrive on the main
        // scheduler, and the listener is removed in onCleared.
        store.state.addListener(storeListener, Scheduler.main())
    }

    override fun onCleared() {
        super.onCleared()
        store.state.removeListener(storeListener)
    }

    /**
     * Open outcomes: Idle stays Idle; Connecting cancels the store and goes Idle; Ready finishes
     * as Done; Waiting becomes Pending(Waiting); Pending and Done are kept as they are. Close
     * resolves a pending open, while Cancel drops the wrapper without telling the store.
     */
    private fun ViewAction.reduceSelection(current: SelectionState): SelectionState {
        return when (this@reduceSelection) {
            is ViewAction.Open -> when (current) {
                is SelectionState.Idle -> SelectionState.Idle
                is SelectionState.Connecting -> {
                    store.dispatch(PaymentContract.Action.Cancel)
                    SelectionState.Idle
                }
                is SelectionState.Ready -> SelectionState.Done
                is SelectionState.Waiting -> SelectionState.Pending(current)
                is SelectionState.Pending, is SelectionState.Done -> current
            }
            is ViewAction.Close -> current.resolvePending()
            is ViewAction.Cancel -> current.unwrapPending()
        }
    }

    /**
     * Example: Pending(Ready) becomes Done; Pending(Waiting) cancels the store and becomes
     * Waiting; Pending(Idle) becomes Idle without a cancel. States that are not pending pass
     * through unchanged.
     */
    private fun SelectionState.resolvePending(): SelectionState {
        return when (this) {
            is SelectionState.Pending -> {
                when (wrapped) {
                    is SelectionState.Ready -> SelectionState.Done
                    else -> {
                        if (wrapped != SelectionState.Idle) {
                            store.dispatch(PaymentContract.Action.Cancel)
                        }
                        wrapped
                    }
                }
            }
            else -> this
        }
    }

    private fun SelectionState.unwrapPending(): SelectionState {
        return when (this) {
            is SelectionState.Pending -> wrapped
            else -> this
        }
    }

    /**
     * Ignored and Unchanged store states keep the current selection; any other store state maps to
     * a new selection, which stays inside Pending if an open is pending.
     */
    private fun PaymentContract.State.selectionFor(current: SelectionState): SelectionState {
        return when (this) {
            is PaymentContract.State.Ignored -> current
            is PaymentContract.State.Unchanged -> current
            else -> {
                // a state whose extra condition fails falls through to the later checks
                val new = when {
                    this is PaymentContract.State.Connecting -> SelectionState.Connecting
                    this is PaymentContract.State.DeviceFound && device.version == DatecsVersion.DatecsTouchV1 -> SelectionState.Waiting
                    this is PaymentContract.State.DeviceReady -> if (device.version == DatecsVersion.DatecsTouchV1) SelectionState.Waiting else SelectionState.Connecting
                    this is PaymentContract.State.Starting -> SelectionState.Connecting
                    this is PaymentContract.State.Waiting -> SelectionState.Waiting
                    this is PaymentContract.State.Done || this is PaymentContract.State.ReadyToPay -> SelectionState.Ready
                    this is PaymentContract.Failed -> SelectionState.Connecting
                    this is PaymentContract.State.ReaderState && (config.readerMode as? Setting.BoolSetting)?.enabled == true -> SelectionState.Connecting
                    else -> SelectionState.Idle
                }

                // An Idle result discards any pending wrapper. Example: with current
                // Pending(Waiting), a ReadyToPay store state gives Pending(Ready), so a later
                // Close yields Done; a store state that maps to Idle gives plain Idle.
                if (new == SelectionState.Idle) {
                    new
                } else {
                    if (current is SelectionState.Pending) {
                        SelectionState.Pending(new)
                    } else {
                        new
                    }
                }
            }
        }
    }

    fun handleAction(action: ViewAction) {
        when (action) {
            is ViewAction.Open -> selection.update { action.reduceSelection(it) }
            is ViewAction.Close -> selection.update { action.reduceSelection(it) }
            is ViewAction.Cancel -> selection.update { action.reduceSelection(it) }
        }
    }
}
