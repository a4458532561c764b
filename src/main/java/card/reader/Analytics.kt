package card.reader

import app.state2.StateFlow

/**
 * Checks a set of requirements. Its state is Finished while all of them hold, and Failed with the
 * denied ones otherwise.
 */
interface Analytics {
    val state: StateFlow<Result>

    sealed class Result {
        object Finished : Result() {
            override fun toString(): String = "Finished"
        }

        class Failed(val denials: List<Requirement>) : Result() {
            override fun toString(): String = "Failed $denials"
        }
    }
}
