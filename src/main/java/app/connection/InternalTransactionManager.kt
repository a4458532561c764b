/*
 * Presents the internal QRC machine as a simpler three-state view. It listens to the machine's
 * state on the scheduler, maps each machine state to NotReady, Ready or Busy, and writes the
 * result into its own flow. Schedule actions go the other way and are forwarded to the machine as
 * ScheduleTransaction events.
 */
package app.connection

import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener

class InternalTransactionManager constructor(
    private val machine: QrcTransactionManagerInternal,
    scheduler: Scheduler,
    stateFactory: (((TransactionManagerInternal.State, TransactionManagerInternal.State) -> Unit)?) -> MutableStateFlow<TransactionManagerInternal.State> = DefaultStateFactory
) : TransactionManagerInternal {

    /**
     * The factory is given null, so this flow has no mutation callback. The default starts at
     * NotReady until the machine reports a state.
     */
    override val state: MutableStateFlow<TransactionManagerInternal.State> = stateFactory(null)
    private val observer = StateObserver()

    init {
        // The listener is added during construction and is run through the scheduler, so the
        // mapped state follows the machine asynchronously.
        machine.state.addListener(observer, scheduler)
    }

    override fun dispatch(action: TransactionManagerInternal.Action) {
        when (action) {
            is TransactionManagerInternal.Action.ScheduleTransactionAction -> {
                // The action's fields are copied one-to-one into the machine event. The machine
                // only acts on it while Ready; in every other state it keeps its current state.
                machine.dispatch(
                    QrcTransactionManagerInternal.Event.ScheduleTransaction(
                        action.transactionId,
                        action.card,
                        action.reference
                    )
                )
            }
        }
    }

    private fun mapMachineState(machineState: QrcTransactionManagerInternal.State) =
        when (machineState) {
            is QrcTransactionManagerInternal.State.BusyState -> {
                // Busy exposes the pending connection's repository, so observers can reach the
                // running transaction.
                TransactionManagerInternal.State.Busy(machineState.pending.repository)
            }
            is QrcTransactionManagerInternal.State.Initial -> {
                // Initial, NotAuthenticated and Starting all collapse to NotReady, so observers of
                // this flow cannot tell them apart.
                TransactionManagerInternal.State.NotReady
            }
            is QrcTransactionManagerInternal.State.NotAuthenticatedState -> {
                TransactionManagerInternal.State.NotReady
            }
            is QrcTransactionManagerInternal.State.ReadyState -> {
                TransactionManagerInternal.State.Ready
            }
            is QrcTransactionManagerInternal.State.Starting -> {
                TransactionManagerInternal.State.NotReady
            }
        }

    private inner class StateObserver : StateListener<QrcTransactionManagerInternal.State> {
        override fun onChanged(value: QrcTransactionManagerInternal.State) {
            // The previous public state is ignored; each machine state alone decides the new
            // value.
            state.update { mapMachineState(value) }
        }
    }

    private object DefaultStateFactory :
            (((TransactionManagerInternal.State, TransactionManagerInternal.State) -> Unit)?) -> MutableStateFlow<TransactionManagerInternal.State> {
        override fun invoke(mutationCallback: ((TransactionManagerInternal.State, TransactionManagerInternal.State) -> Unit)?): MutableStateFlow<TransactionManagerInternal.State> {
            // The mutation callback argument is not used, and the flow starts at NotReady.
            return MutableStateFlow.create(TransactionManagerInternal.State.NotReady)
        }
    }
}
