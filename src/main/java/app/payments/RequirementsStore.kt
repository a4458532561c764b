/*
 * Keeps the sorted list of requirements still unmet and collapses it to Satisfied when it empties.
 * Three listeners, registered at construction on the given scheduler, turn location-holder,
 * scanner and account changes into lists of requirements to remove and add. applyChanges folds
 * each pair of lists into the current state. Until a listener fires, the state is initialState, by
 * default every Requirement value.
 */
package app.payments

import app.auth.AuthService
import app.auth3.Account
import app.state.accountState
import app.bluetooth.Scanner
import app.core.StateHolder
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import requirements.Requirement
import requirements.RequirementsViewModel
import requirements.RequirementsViewModel.RequirementsState

class RequirementsStore(
    authState: StateFlow<Account?>,
    stateHolder: StateHolder,
    scanner: Scanner,
    scheduler: Scheduler,
    initialState: RequirementsState = RequirementsState.Unsatisfied(
        Requirement.values().toList()
    )
) : RequirementsViewModel {

    override val state: MutableStateFlow<RequirementsState> = MutableStateFlow.create(initialState)

    private val bluetoothListener = object : StateListener<Scanner.State?> {
        override fun onChanged(value: Scanner.State?) {
            // Any scanner state other than Disabled, null included, removes BluetoothEnabled.
            state.update { applyBluetoothState(it, value) }
        }
    }

    private val locationListener = object : StateListener<StateHolder.State> {
        override fun onChanged(value: StateHolder.State) {
            state.update { applyLocationState(it, value) }
        }
    }

    private val authListener = object : StateListener<Account?> {
        override fun onChanged(value: Account?) {
            // A null account adds Authentication; any account removes it.
            state.update { applyAuthState(it, value) }
        }
    }

    init {
        stateHolder.state.addListener(locationListener, scheduler)
        scanner.state.addListener(bluetoothListener, scheduler)
        authState.addListener(authListener, scheduler)
    }

    /**
     * Drops duplicates and orders by enum ordinal, so the list order never depends on the order in
     * which changes arrived.
     */
    private fun sortRequirements(requirements: List<Requirement>): List<Requirement> {
        return requirements.distinct().sortedWith(Comparator { s1, s2 ->
            s1.ordinal.compareTo(
                s2.ordinal
            )
        })
    }

    private fun applyChanges(
        state: RequirementsState,
        removed: List<Requirement>,
        added: List<Requirement>
    ): RequirementsState {
        // Removals run before additions. Example: from Unsatisfied([FineLocationPermission]), a
        // Loading location state first removes it, passing through Satisfied, and then adding
        // LocationEnabled gives Unsatisfied([LocationEnabled]).
        var result = state
        removed.forEach { requirement -> removeRequirement(result, requirement).also { result = it } }
        added.forEach { requirement -> addRequirement(result, requirement).also { result = it } }
        return result
    }

    private fun addRequirement(
        state: RequirementsState,
        requirement: Requirement
    ): RequirementsState {
        // Satisfied becomes a one-item list. A requirement that is already present returns the
        // same state object unchanged.
        return when (state) {
            is RequirementsState.Satisfied -> RequirementsState.Unsatisfied(listOf(requirement))
            is RequirementsState.Unsatisfied -> if (state.requirements.contains(requirement)) state else
                RequirementsState.Unsatisfied(sortRequirements(state.requirements + requirement))
        }
    }

    private fun removeRequirement(
        state: RequirementsState,
        requirement: Requirement
    ): RequirementsState {
        // Removing from Satisfied changes nothing, and removing the last requirement gives
        // Satisfied rather than an empty Unsatisfied list.
        return when (state) {
            is RequirementsState.Satisfied -> state
            is RequirementsState.Unsatisfied -> {
                val requirements = state.requirements.minus(requirement)
                if (requirements.isEmpty()) {
                    RequirementsState.Satisfied
                } else
                    RequirementsState.Unsatisfied(sortRequirements(requirements))
            }
        }
    }

    private fun applyAuthState(
        currentState: RequirementsState,
        account: Account?
    ): RequirementsState {
        return when (account) {
            null -> applyChanges(currentState, emptyList(), listOf(Requirement.Authentication))
            else -> applyChanges(currentState, listOf(Requirement.Authentication), emptyList())
        }
    }

    private fun applyBluetoothState(
        currentState: RequirementsState,
        bluetooth: Scanner.State?
    ): RequirementsState {
        return when (bluetooth) {
            is Scanner.State.Disabled ->
                applyChanges(currentState, emptyList(), listOf(Requirement.BluetoothEnabled))
            else ->
                applyChanges(currentState, listOf(Requirement.BluetoothEnabled), emptyList())
        }
    }

    private fun applyLocationState(
        currentState: RequirementsState,
        location: StateHolder.State
    ): RequirementsState {
        // Idle adds FineLocationPermission, Loading swaps it for LocationEnabled, and Failed
        // removes both without adding anything.
        return when (location) {
            is StateHolder.State.Idle -> applyChanges(
                currentState,
                emptyList(),
                listOf(Requirement.FineLocationPermission)
            )

            is StateHolder.State.Loading -> applyChanges(
                currentState,
                listOf(Requirement.FineLocationPermission),
                listOf(Requirement.LocationEnabled)
            )

            is StateHolder.State.Failed -> applyChanges(
                currentState,
                listOf(Requirement.LocationEnabled, Requirement.FineLocationPermission),
                emptyList()
            )
        }
    }
}

/** Makes the requirements model that RequirementsFragment resolves: sign-in, location and Bluetooth, watched on the main thread. */
object RequirementsViewModelFactory {
    /**
     * Always observes on the main scheduler, taking the account state from the given AuthService.
     */
    fun create(type: RequirementsViewModel.Companion, authService: AuthService, stateHolder: StateHolder, scanner: Scanner): RequirementsViewModel =
        RequirementsStore(accountState(authService), stateHolder, scanner, Scheduler.main())
}
