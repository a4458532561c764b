package app.viewstate

import app.state2.StateFlow

/**
 * A screen's view model: the state the screen shows; A is the type of the actions it takes.
 */
interface StateHolder<S, A> {
    val state: StateFlow<S>
}
