/*
 * A refund screen state machine. dispatch() reduces each Action against the current State inside
 * the flow's update. mutate, which is given to the flow, receives each old and new State and
 * performs the side effects. RefundsStartAction enters ConnectingToRefundsManagerState, which
 * subscribes refundsListener to the store. The store's list then either yields the refund whose id
 * matches the request, or leads to SchedulingRefundState, which asks the store to schedule the
 * refund. Once a refund item is held, paymentsListener turns that item's states into waiting,
 * refunding, completed or failed actions, and the reducers use those actions to move the screen
 * state.
 */
package payments.refunds

import android.app.Activity
import app.platform.Logger
import app.refund2.RefundEntry
import app.refund2.DismissTexts as RefundError
import app.refund2.Refund as RefundItem
import app.refund2.RefundRequest
import app.refund2.RefundStore
import app.state2.MutableStateFlow
import app.state2.StateListener
import di.core.Component
import di.core.KeyTag
import payments.refunds.PaymentRefundsViewModel.Action.*
import payments.refunds.PaymentRefundsViewModel.Action.RefundsLoadedAction.*
import payments.refunds.PaymentRefundsViewModel.State.*
import payments.refunds.PaymentRefundsViewModel.State.RefundsConnectingState.*
import viewmodel.StateViewModel

/**
 * By default the store is resolved from Component using its class key.
 */
internal class PaymentRefundsViewModel(
    private val refundStore: RefundStore = Component.INSTANCE.resolve(KeyTag(RefundStore::class.java), null)
) : StateViewModel<PaymentRefundsViewModel.State, PaymentRefundsViewModel.Action> {

    private val currentState = MutableStateFlow.create<State>(InitialState, ::mutate)

    override val state = currentState

    override fun dispatch(action: Action) {
        // The reduction and the log line both run inside update, so old is the value being
        // replaced.
        currentState.update { old ->
            reduce(old, action).also { newValue ->
                Logger.paymentRefunds.debug(
                    "State: $old -> $newValue. Action: ${action.toString()}"
                )
            }
        }
    }

    /**
     * Listeners change only at edges. When the held refund goes from null to non-null,
     * paymentsListener is subscribed; when it goes from non-null to null, the listener is removed.
     * Moving between two refund-holding states keeps the existing subscription. The store listener
     * follows the same rule.
     */
    internal fun mutate(
        old: State,
        new: State
    ) {
        val currentRefund = getRefund(old)
        val newRefund = getRefund(new)

        if (currentRefund == null && newRefund != null) {
            newRefund.state.subscribe(paymentsListener)
        }

        if (currentRefund != null && newRefund == null) {
            currentRefund.state.removeListener(paymentsListener)
        }

        val currentManager = getRefundsManager(old)
        val newManager = getRefundsManager(new)

        if (currentManager == null && newManager != null) {
            newManager.state.subscribe(refundsListener)
        }

        if (currentManager != null && newManager == null) {
            currentManager.state.removeListener(refundsListener)
        }

        // Scheduling happens only on entry. For example, going from ConnectingToRefundsManager to
        // SchedulingRefund keeps refundsListener, because both states map to refundStore, and
        // dispatches ScheduleRefundAction once. Staying in SchedulingRefund does not repeat the
        // dispatch.
        if (old !is SchedulingRefundState && new is SchedulingRefundState) {
            refundStore.dispatch(RefundStore.RefundAction.ScheduleRefundAction(new.request))
        }
    }

    /**
     * Failed, completed, initial and manager-level states hold no refund, so entering any of them
     * detaches paymentsListener.
     */
    private fun getRefund(current: State) = when (current) {
        is ConnectingToRefundState -> current.refund
        is RefundsWaitingConfirmationState -> current.refund
        is RefundingState -> current.refund
        else -> null
    }

    /**
     * Both states map to the same refundStore, so the store listener stays attached across them.
     * It is removed on the move to ConnectingToRefundState or any other state.
     */
    private fun getRefundsManager(current: State) = when (current) {
        is ConnectingToRefundsManagerState -> refundStore
        is SchedulingRefundState -> refundStore
        else -> null
    }

    private val refundsListener = object : StateListener<RefundStore.RefundState> {
        // Pending refunds are listed before completed ones, so reduceHasRefunds' firstOrNull
        // matches a pending refund ahead of a completed one with the same id.
        override fun onChanged(newState: RefundStore.RefundState) = when (newState) {
            is RefundStore.RefundState.EmptyState -> dispatch(RefundsEmptyAction)

            is RefundStore.RefundState.HasRefundsState -> dispatch(
                RefundsHasRefundsAction(
                    newState.pending + newState.completed
                )
            )
        }
    }

    private val paymentsListener = object : StateListener<RefundItem.State> {
        // Idle is ignored. Ready and Pending both become refunding, Loading becomes waiting for
        // confirmation, and Processing is forwarded as a failure carrying its error.
        override fun onChanged(newState: RefundItem.State) = when (newState) {

            is RefundItem.State.Idle -> Unit

            is RefundItem.State.Loading -> dispatch(
                RefundsWaitingAction(newState.request)
            )

            is RefundItem.State.Ready -> dispatch(
                RefundsRefundingAction(newState.request)
            )

            is RefundItem.State.Pending -> dispatch(
                RefundsRefundingAction(newState.request)
            )

            is RefundItem.State.Processing -> dispatch(
                RefundsFailedAction(
                    newState.request,
                    newState.error
                )
            )

            is RefundItem.State.Completed -> dispatch(
                RefundsCompletedAction(
                    newState.request,
                    newState.result
                )
            )
        }
    }

    /**
     * Each action has its own reducer. Most reducers return current unchanged when the action does
     * not fit the state, so late or out-of-order events are ignored.
     */
    fun reduce(
        current: State,
        action: Action
    ) = when (action) {
        is RefundsStartAction -> reduceStart(current, action)
        is RefundsStopAction -> reduceStop(current, action)
        is RefundsCancelAction -> reduceCancel(current, action)
        is RefundsConfirmAction -> reduceConfirm(current, action)
        is RefundsCompletedAction -> reduceRefundCompleted(current, action)
        is RefundsFailedAction -> reduceRefundFailed(current, action)
        is RefundsEmptyAction -> reduceEmptyRefunds(current, action)
        is RefundsHasRefundsAction -> reduceHasRefunds(current, action)
        is RefundsRefundingAction -> reduceRefunding(current, action)
        is RefundsWaitingAction -> reduceWaitingConfirmation(current, action)
    }

    private fun reduceCancel(
        current: State,
        action: RefundsCancelAction
    ): State {
        // The state is returned as is. Only in waiting-confirmation is Command.Start sent to the
        // held refund.
        return when (current) {
            is RefundsWaitingConfirmationState -> current.also {
                it.refund.dispatch(RefundItem.Command.Start)
            }

            else -> current
        }
    }

    private fun reduceConfirm(
        current: State,
        action: RefundsConfirmAction
    ) = when (current) {
        is RefundsWaitingConfirmationState -> current.also {
            // The activity and the optional code are passed unchanged to the refund in
            // Command.Launch; the state object stays the same.
            it.refund.dispatch(RefundItem.Command.Launch(action.activity, action.code))
        }

        else -> current
    }

    /**
     * The connecting subtypes are matched through their parent, which exposes no request, so the
     * action's request is used. The other matched states keep their own request.
     */
    private fun reduceRefundCompleted(
        current: State,
        action: RefundsCompletedAction
    ) = when (current) {
        is RefundsConnectingState -> CompletedState(action.request, action.result)
        is RefundingState -> CompletedState(current.request, action.result)
        is RefundsWaitingConfirmationState -> CompletedState(current.request, action.result)
        else -> current
    }

    /**
     * A failure ends any connecting, refunding or waiting state. Initial, completed and failed
     * states ignore it.
     */
    private fun reduceRefundFailed(
        current: State,
        action: RefundsFailedAction
    ) = when (current) {

        is RefundsConnectingState,
        is RefundingState,
        is RefundsWaitingConfirmationState -> FailedState(action.request, action.error)

        else -> current
    }

    /**
     * An empty list only matters while connecting to the manager. It moves to
     * SchedulingRefundState, whose entry in mutate dispatches the schedule to the store.
     */
    private fun reduceEmptyRefunds(
        current: State,
        action: RefundsEmptyAction
    ) = when (current) {
        is RefundsConnectingState.ConnectingToRefundsManagerState -> {
            SchedulingRefundState(current.request)
        }

        else -> current
    }

    /**
     * The refund is looked up by the request's id. While scheduling, no match keeps waiting for a
     * later list; while connecting to the manager, no match starts scheduling. For example, with
     * request id X and list [A, B], the state goes to SchedulingRefund. A later list containing X
     * gives ConnectingToRefund, and mutate then swaps refundsListener for paymentsListener.
     */
    private fun reduceHasRefunds(
        current: State,
        action: RefundsHasRefundsAction
    ) = when (current) {
        is RefundsConnectingState.SchedulingRefundState -> {
            action
                .refunds
                .firstOrNull {
                    it.id == current.request.id
                }?.let {
                    ConnectingToRefundState(current.request, it)
                } ?: current
        }

        is RefundsConnectingState.ConnectingToRefundsManagerState -> {
            action
                .refunds
                .firstOrNull {
                    it.id == current.request.id
                }?.let {
                    ConnectingToRefundState(current.request, it)
                } ?: SchedulingRefundState(current.request)
        }

        else -> current
    }

    /**
     * Both this reducer and reduceWaitingConfirmation take the request from the action and keep
     * the held refund. They have no effect until a refund is held.
     */
    private fun reduceRefunding(
        current: State,
        action: RefundsRefundingAction
    ) = when (current) {
        is ConnectingToRefundState -> RefundingState(action.request, current.refund)
        is RefundingState -> RefundingState(action.request, current.refund)
        is RefundsWaitingConfirmationState -> RefundingState(action.request, current.refund)
        else -> current
    }

    private fun reduceWaitingConfirmation(
        current: State,
        action: RefundsWaitingAction
    ) = when (current) {
        is ConnectingToRefundState -> RefundsWaitingConfirmationState(action.request, current.refund)
        is RefundingState -> RefundsWaitingConfirmationState(action.request, current.refund)
        is RefundsWaitingConfirmationState -> RefundsWaitingConfirmationState(action.request, current.refund)
        else -> current
    }

    /**
     * Start applies only from InitialState; a repeated start is ignored.
     */
    private fun reduceStart(
        current: State,
        action: RefundsStartAction
    ) = when (current) {
        is InitialState -> ConnectingToRefundsManagerState(action.request)
        else -> current
    }

    /**
     * Stop resets from any state. mutate then detaches whichever listener was attached.
     */
    private fun reduceStop(
        current: State,
        action: RefundsStopAction
    ): State = InitialState

    /**
     * Each toString gives the short name used in dispatch's log line. Some states keep their
     * request private, so it cannot be read from outside them.
     */
    sealed class State {

        class FailedState(private val request: RefundRequest, val error: RefundError) : State() {

            override fun toString() = "Failed"
        }

        object InitialState : State() {

            override fun toString() = "Initial"
        }

        class RefundingState(val request: RefundRequest, val refund: RefundItem) : State() {

            override fun toString() = "Refunding"
        }

        class CompletedState(private val request: RefundRequest, val result: RefundEntry) : State() {

            override fun toString() = "Completed"
        }

        class RefundsWaitingConfirmationState(val request: RefundRequest, val refund: RefundItem) : State() {

            override fun toString() = "WaitingConfirmation"
        }

        sealed class RefundsConnectingState : State() {

            class SchedulingRefundState(val request: RefundRequest) : RefundsConnectingState() {

                override fun toString() = "SchedulingRefund"
            }

            class ConnectingToRefundsManagerState(val request: RefundRequest) : RefundsConnectingState() {

                override fun toString() = "ConnectingToRefundsManager"
            }

            class ConnectingToRefundState(private val request: RefundRequest, val refund: RefundItem) : RefundsConnectingState() {

                override fun toString() = "ConnectingToRefund"
            }
        }
    }

    /**
     * Every RefundsLoadedAction subtype is dispatched by one of the two listeners in this class.
     */
    sealed class Action {
        class RefundsStartAction(val request: RefundRequest) : Action() {

            /**
             * The request id is included so log lines show which refund was started.
             */
            override fun toString() = "Start[${request.id}]"
        }

        object RefundsStopAction : Action() {

            override fun toString() = "Stop"
        }

        object RefundsCancelAction : Action() {

            override fun toString() = "Cancel"
        }

        class RefundsConfirmAction(val activity: Activity, val code: Int?) : Action() {

            override fun toString() = "Confirm"
        }

        sealed class RefundsLoadedAction : Action() {
            object RefundsEmptyAction : RefundsLoadedAction() {

                override fun toString() = "EmptyRefunds"
            }

            class RefundsHasRefundsAction(val refunds: List<RefundItem>) : RefundsLoadedAction() {

                override fun toString() = "HasRefunds"
            }

            class RefundsWaitingAction(val request: RefundRequest) : RefundsLoadedAction() {

                override fun toString() = "WaitingConfirmation"
            }

            class RefundsRefundingAction(val request: RefundRequest) : RefundsLoadedAction() {

                override fun toString() = "Refunding"
            }

            class RefundsCompletedAction(val request: RefundRequest, val result: RefundEntry) : RefundsLoadedAction() {

                override fun toString() = "Completed"
            }

            class RefundsFailedAction(val request: RefundRequest, val error: RefundError) : RefundsLoadedAction() {

                override fun toString() = "Failed"
            }
        }
    }
}
