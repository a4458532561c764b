/*
 * Exposes an observable Idle, Loading or Failed state plus an optional LocationFix config.
 */
package app.core

import app.state2.StateFlow

/**
 * State Holder
 *
 */
interface StateHolder {

    sealed class State {
        object Idle : State()
        object Loading : State()
        object Failed : State()
    }

    val state: StateFlow<State>

    val config: LocationFix?
}
