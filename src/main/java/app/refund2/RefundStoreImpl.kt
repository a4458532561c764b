/*
 * Holds refunds in reducer-driven state: dispatch runs reduce inside a state update and logs each
 * transition. Scheduling creates a refund, starts it and watches its state. Once the refund
 * reports Completed or Processing, the listener dispatches an id action that moves it from pending
 * into the completed history and stops watching it. Requests whose id is already pending or
 * completed are ignored.
 */
package app.refund2

import app.auth.AuthService
import app.network2.NetworkMonitor
import app.payment.store
import app.platform.Logger2
import app.refund2.RefundStore.RefundState
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.PaymentRequestFactory
import java.util.UUID
import providers.RefundProvider

internal class RefundStoreImpl(
        private val repository: AuthService,
        private val session: NetworkMonitor,
        private val processor: PaymentRequestFactory,
        private val itemFactory: (RefundRequest) -> Refund,
        private val provider: () -> RefundProvider,
        private val dispatcher: Scheduler = store.value
) : RefundStore {
    /**
     * A refund's end states (Completed, Processing) send an id action, which moves the refund out of
     * pending; a later event for the same id finds nothing and leaves the state unchanged.
     */
    private val listener = object : StateListener<Refund.State> {
        override fun onChanged(value: Refund.State) {
            when (value) {
                is Refund.State.Completed -> dispatch(
                        RefundStore.RefundAction.RefundIdAction.RefundIdActionImpl(value.request.id)
                )
                is Refund.State.Processing -> dispatch(
                        RefundStore.RefundAction.RefundIdAction.RefundIdActionImpl(value.request.id)
                )
                else -> Unit
            }
        }
    }

    /**
     * Starts empty; the first scheduled refund switches it to HasRefundsState, and this store
     * never turns it back to EmptyState.
     */
    override val state = MutableStateFlow.create<RefundState>(RefundState.EmptyState)

    override fun dispatch(action: RefundStore.RefundAction) {
        state.update { old ->
            val new = reduce(old, action)
            Logger2.getLogger().log("State $old -> $new. Action: $action")
            new
        }
    }

    /**
     * These side effects run while reducing: the new refund is told to Begin and is then observed
     * on the dispatcher scheduler, which defaults to store.value.
     */
    private fun createRefund(
            action: RefundStore.RefundAction.ScheduleRefundAction
    ): Refund {
        val item = this@RefundStoreImpl.itemFactory(action.request)
        item.dispatch(Refund.Command.Begin)
        item.state.addListener(listener, dispatcher)
        return item
    }

    private fun RefundState.HasRefundsState.applyToRefundById(
            id: UUID
    ): RefundState {
        // Example: with pending [A, B] and completed [C], id A gives pending [B] and completed
        // [A]; an unknown id returns the same state.
        val removedRefund = pending.find { refund -> refund.id == id }
        return if (removedRefund == null) {
            this
        } else {
            removedRefund.state.removeListener(listener)
            // only the most recently completed refund is kept in the history
            val newHistory = completed.asSequence().drop(maxOf(0, completed.size - 1 + 1)).plus(removedRefund).toList()
            RefundState.HasRefundsState(pending - removedRefund, newHistory)
        }
    }

    private fun reduceEmpty(
            state: RefundState.EmptyState,
            action: RefundStore.RefundAction
    ) = when (action) {
        is RefundStore.RefundAction.ScheduleRefundAction -> RefundState.HasRefundsState(listOf(createRefund(action)), listOf())
        is RefundStore.RefundAction.RefundIdAction.RefundIdActionImpl -> state
    }

    private fun reduceList(
            state: RefundState.HasRefundsState,
            action: RefundStore.RefundAction
    ) = when (action) {
        is RefundStore.RefundAction.ScheduleRefundAction -> {
            // The request id is checked against each refund's id in both lists, so rescheduling a
            // finished request is also a no-op and creates no second refund.
            if (state.pending.any { it.id == action.request.id } || state.completed.any { it.id == action.request.id }) {
                state
            } else {
                RefundState.HasRefundsState(state.pending + createRefund(action), state.completed)
            }
        }
        is RefundStore.RefundAction.RefundIdAction.RefundIdActionImpl -> state.applyToRefundById(action.id)
    }

    /**
     * Picks the reducer by state kind; both return the given state when nothing applies, and
     * dispatch still logs that as a transition.
     */
    fun reduce(
            state: RefundState,
            action: RefundStore.RefundAction
    ) = when (state) {
        is RefundState.EmptyState -> reduceEmpty(state, action)
        is RefundState.HasRefundsState -> reduceList(state, action)
    }
}
