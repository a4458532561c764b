/*
 * Observable service-item state, either Empty or a list of items; Factory.create builds a
 * StateMachine wired to the given store and scheduler.
 */
package reader.update

import app.reader.ReaderStore
import app.scheduler.Scheduler
import app.state2.StateFlow

interface StateProvider {
    val state: StateFlow<State>

    sealed class State {
        object Empty : State()
        class Items(val items: List<ServiceItem>) : State()
    }

    companion object Factory {
        fun create(store: ReaderStore, scheduler: Scheduler): StateProvider = StateMachine(store, scheduler)
    }
}
