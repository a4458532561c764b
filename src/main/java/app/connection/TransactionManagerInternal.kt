/*
 * Declares the public view of the transaction machine: three states (NotReady, Ready, Busy) and a
 * single schedule action.
 */
package app.connection

import app.state2.StateFlow
import java.util.UUID
import payments.model.Checkout

sealed interface TransactionManagerInternal {
    val state: StateFlow<State>
    fun dispatch(action: Action)

    sealed class Action(private val description: String) {
        override fun toString() = description

        class ScheduleTransactionAction(
            val transactionId: UUID,
            val card: Checkout,
            val reference: String?
        ) : Action("ScheduleTransaction($transactionId)")
    }

    sealed class State(private val description: String) {
        override fun toString(): String = description
        object NotReady : State("NotReady")
        object Ready : State("Ready")
        /**
         * The description is built once at construction from transaction.details.id.
         */
        class Busy(val transaction: QrAuthSession) : State("Busy(${transaction.details.id})")
    }

    companion object
}
