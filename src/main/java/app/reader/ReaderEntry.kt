package app.reader

import app.state2.StateFlow
import card.reader.StateMachine
import readers.ReaderSummary

/**
 * One stored reader's connection as the reader store holds it: its state machine, the summary it
 * reports, and the events that end it.
 */
interface ReaderEntry {
    val state: StateFlow<ReaderSummary>

    val stateMachine: StateMachine

    fun send(event: Event)

    sealed class Event {
        object Stop : Event() {
            override fun toString(): String = "Stop"
        }
    }
}
