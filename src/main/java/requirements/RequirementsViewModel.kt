package requirements

import app.state2.StateFlow

interface RequirementsViewModel {
    sealed class RequirementsState {
        object Satisfied : RequirementsState()
        /**
         * The fragment shows the first entry, so this list must not be empty.
         */
        class Unsatisfied(val requirements: List<Requirement>) : RequirementsState()

        /**
         * This state narrowed to the requirements one screen asks for, in this state's order:
         * Satisfied when none of them is outstanding.
         */
        fun resolveState(required: List<Requirement>): RequirementsState = when (this) {
            is Satisfied -> this
            is Unsatisfied -> requirements.filter { it in required }
                .let { if (it.isEmpty()) Satisfied else Unsatisfied(it) }
        }
    }

    val state: StateFlow<RequirementsState>

    companion object
}
