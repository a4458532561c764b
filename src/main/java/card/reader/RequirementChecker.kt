package card.reader

import app.auth.AuthService
import app.bluetooth.Scanner
import app.core.StateHolder
import app.payments.RequirementsStore
import app.scheduler.Scheduler
import app.state.accountState
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import requirements.RequirementsViewModel.RequirementsState

/**
 * Checks sign-in, location permission, location and Bluetooth (the requirements store) and reports
 * them as a requirement checker: Finished while all hold, Failed with the outstanding ones.
 */
object RequirementChecker {
    fun create(authService: AuthService, stateHolder: StateHolder, scanner: Scanner, scheduler: Scheduler): Analytics =
        RequirementsChecker(RequirementsStore(accountState(authService), stateHolder, scanner, scheduler).state, Requirement.values().toList(), scheduler)
}

/**
 * The checker narrowed to the given requirements: the others no longer count.
 */
fun withRequirements(checker: Analytics, requirements: List<Requirement>, scheduler: Scheduler): Analytics =
    RequirementsChecker((checker as RequirementsChecker).source, requirements, scheduler)

private class RequirementsChecker(
    val source: StateFlow<RequirementsState>,
    private val checked: List<Requirement>,
    scheduler: Scheduler,
) : Analytics {

    override val state: MutableStateFlow<Analytics.Result> = MutableStateFlow.create(toResult(source.value))

    private val listener = StateListener<RequirementsState> { value -> state.update { toResult(value) } }

    init {
        source.addListener(listener, scheduler)
    }

    private fun toResult(value: RequirementsState): Analytics.Result = when (value) {
        is RequirementsState.Satisfied -> Analytics.Result.Finished
        is RequirementsState.Unsatisfied -> value.requirements.map { Requirement.valueOf(it.name) }.filter { it in checked }
            .let { if (it.isEmpty()) Analytics.Result.Finished else Analytics.Result.Failed(it) }
    }
}
