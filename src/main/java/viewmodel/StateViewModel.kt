package viewmodel

import app.state2.StateFlow

/**
 * A view model that takes actions and shows its state as a flow.
 */
interface StateViewModel<S, A> {
    val state: StateFlow<S>

    fun dispatch(action: A)
}
