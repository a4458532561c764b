/*
 * Defines the QRC machine's contract: one dispatch entry point, a readable state flow, the events
 * it accepts and the states it moves through. It also exposes the simpler
 * TransactionManagerInternal built on top of it.
 */
package app.connection

import app.state2.StateFlow
import java.util.Currency
import java.util.UUID
import payments.model.Checkout

sealed interface QrcTransactionManagerInternal {
    val transactionManager: TransactionManagerInternal

    val state: StateFlow<State>
    fun dispatch(event: Event)

    /**
     * toString returns a fixed name, so log lines show the event type rather than an object
     * identity.
     */
    sealed class Event(private val description: String) {
        override fun toString() = description

        object Start : Event("Start")
        object NotAuthenticated : Event("NotAuthenticated")

        class Authenticated(val info: TransactionInfo) : Event("Authenticated")
        // The id is private and read nowhere, so it does not affect reduction.
        class TransactionFinished(private val transactionId: UUID) : Event("TransactionFinished")
        class ScheduleTransaction(
            val transactionId: UUID,
            val card: Checkout,
            val reference: String?
        ) : Event("ScheduleTransaction")
    }

    /**
     * QrcTransactionManager fills reference from the account's last name.
     */
    class TransactionInfo(
        val currency: Currency,
        val reference: String
    )

    sealed class State(private val description: String) {
        override fun toString(): String {
            return description
        }

        object Initial : State("Initial")
        object Starting : State("Starting")
        object NotAuthenticatedState : State("NotAuthenticated")

        class ReadyState(val info: TransactionInfo) : State("Ready")
        /**
         * pending is the ConnectionMachine created for this transaction, started when Busy is
         * entered.
         */
        class BusyState(
            val info: TransactionInfo,
            val pending: ConnectionMachine
        ) : State("Busy")
    }

    companion object
}
