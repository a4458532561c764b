package requirements

import state.StateStream

interface RequirementsViewModel {
    sealed class RequirementsState {
        object Satisfied : RequirementsState()
        /**
         * The fragment shows the first entry, so this list must not be empty.
         */
        class Unsatisfied(val requirements: List<Requirement>) : RequirementsState()
    }

    fun getState(): StateStream<RequirementsState>

    companion object
}
