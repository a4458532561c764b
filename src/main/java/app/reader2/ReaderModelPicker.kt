/*
 * A state machine that turns the account's tax config into a list of reader models, and scans for
 * readers while the user chooses. Callers call send, which posts the action to the scheduler.
 * dispatch then runs step inside state.update and logs each transition. The state flow is built
 * with mutate as its callback for every (previous, next) pair. mutate attaches the account
 * listener while the picker is loading or scanning, and attaches the scanner listener while it is
 * Scanning. Those listeners feed Internal actions back through dispatch, so all state changes pass
 * through step. Selected and Error are final: every action leaves them unchanged.
 */
package app.reader2

import app.auth3.Account
import app.auth3.TaxConfig
import app.scheduler.Scheduler
import logging.Logger
import app.state2.StateFlow
import app.state2.StateListener
import observable.TraceableStateFlow
import app.reader2.ReaderModelPicker.ModelPickerState
import app.reader2.ReaderModelPicker.PickerAction
import app.reader2.ReaderModelPicker.PickerErrorCode
import app.reader2.ReaderModelPickerScanner.ScannerState
import card.reader.DatecsVersion

/**
 * Picks the reader model to pair: loads the models the account supports, picks the only one or
 * offers them all, and scans for readers of the first while the user chooses.
 */
interface ReaderModelPicker {
    /**
     * Idle → LoadingModels → either Selected, or Scanning and then Selected; Error can be reached
     * from Idle, LoadingModels or Scanning.
     */
    sealed class ModelPickerState {
        object Idle : ModelPickerState()
        object LoadingModels : ModelPickerState()
        class Scanning(val devices: List<DeviceGroup>) : ModelPickerState()
        /**
         * rebond is true when the only available model was picked automatically, and false when
         * the user picked it with Select.
         */
        class Selected(val model: DatecsVersion, val rebond: Boolean) : ModelPickerState()
        class Error(val code: PickerErrorCode) : ModelPickerState()
    }

    /**
     * Start, Stop and Select come from callers; Internal actions are dispatched by the impl's
     * account and scanner listeners.
     */
    sealed class PickerAction {
        object Start : PickerAction()
        object Stop : PickerAction()
        class Select(val model: DatecsVersion) : PickerAction()

        sealed class Internal : PickerAction() {
            class DeviceFound(val device: DatecsVersion, val found: List<DiscoveredReader>) : Internal()
            class ModelsFound(val models: List<DatecsVersion>) : Internal()
            object NoModels : Internal()
            object NotAuthenticated : Internal()
        }
    }

    enum class PickerErrorCode { Cancelled, NoAvailableModel, NotAuthenticated }

    fun getState(): TraceableStateFlow<ModelPickerState>
    /**
     * Returns before the action is handled, because the work is posted to the scheduler.
     */
    fun send(action: PickerAction)

    /**
     * The picker and its scanner wrapper share one scheduler, so both register their listeners
     * with it.
     */
    companion object {
        /**
         * The models offered are the supported types that the account's tax config names by app id.
         */
        fun create(
            accountFlow: StateFlow<Account?>,
            scheduler: Scheduler,
            createScanner: (DatecsVersion) -> ReaderScanner,
        ): ReaderModelPicker = ReaderModelPickerImpl(
            { config -> SupportedTypes.getSupportedTypes().filter { model -> config.supportedReaders.any(model::matchesAppId) } },
            accountFlow,
            scheduler,
            ReaderModelPickerScannerImpl(scheduler, createScanner),
        )
    }
}

/**
 * modelsProvider maps a tax config to the models to offer; the events flow is watched only while
 * isActive holds.
 */
internal class ReaderModelPickerImpl(
    private val modelsProvider: (TaxConfig) -> List<DatecsVersion>,
    private val events: StateFlow<Account?>,
    private val scheduler: Scheduler,
    private val scanner: ReaderModelPickerScanner,
    initialState: ModelPickerState = ModelPickerState.Idle,
) : ReaderModelPicker {
    /**
     * Only Started snapshots are forwarded, so the Idle state that scanner.stop produces never
     * reaches step.
     */
    private val scannerObserver: StateListener<ScannerState> =
        StateListener<ScannerState> { state ->
            if (state is ScannerState.Started) {
                dispatch(
                    PickerAction.Internal.DeviceFound(
                        state.model,
                        state.devices
                    )
                )
            }
        }

    /**
     * A null account means signed out; otherwise the models come from the account's tax config.
     * For example, two supported models give ModelsFound([A, B]), and none gives NoModels.
     */
    private val inputObserver: StateListener<Account?> = StateListener<Account?> { state ->
        if (state == null) {
            dispatch(PickerAction.Internal.NotAuthenticated)
        } else {
            val available: List<DatecsVersion> = modelsProvider.invoke(state.transactionConfig)
            if (available.isNotEmpty()) {
                dispatch(PickerAction.Internal.ModelsFound(available))
            } else {
                dispatch(PickerAction.Internal.NoModels)
            }
        }
    }

    /**
     * Assigned in init, which runs after scannerObserver and inputObserver are initialized, so
     * mutate always sees both listeners.
     */
    private val state: TraceableStateFlow<ModelPickerState>

    // States in which the account's available models are observed
    private fun isActive(state: ModelPickerState): Boolean {
        // Idle has not started yet, and Selected and Error are final, so only these two states
        // keep the account listener.
        return when (state) {
            is ModelPickerState.Idle -> false
            is ModelPickerState.LoadingModels, is ModelPickerState.Scanning -> true
            is ModelPickerState.Selected, is ModelPickerState.Error -> false
        }
    }

    /**
     * For example, Idle→LoadingModels adds the account listener. LoadingModels→Scanning keeps it
     * and starts the scanner. Scanning→Selected removes the account listener and stops the
     * scanner.
     */
    private fun mutate(previous: ModelPickerState, next: ModelPickerState) {
        val previousActive: Boolean = isActive(previous)
        val nextActive: Boolean = isActive(next)
        if (!previousActive && nextActive) {
            this.events.addListener(this.inputObserver, this.scheduler)
        }
        if (previousActive && !nextActive) {
            this.events.removeListener(this.inputObserver)
        }
        val started: Boolean = previous is ModelPickerState.Scanning
        // Moving from Scanning to Scanning neither restarts nor changes the scan, so a later
        // ModelsFound that reorders the groups keeps scanning the first model.
        if (!started && next is ModelPickerState.Scanning) {
            scanner.getState().addListener(this.scannerObserver, this.scheduler)
            val model: DatecsVersion =
                next.devices.first().deviceModel
            scanner.start(model)
        }
        // The listener is removed before stop, so the scanner's reset to Idle is not observed.
        if (started && (next !is ModelPickerState.Scanning)) {
            scanner.getState().removeListener(this.scannerObserver)
            scanner.stop()
        }
    }

    override fun getState(): TraceableStateFlow<ModelPickerState> {
        return this.state
    }

    /**
     * Thrown from inside step, so it escapes state.update and the dispatch that was running it.
     */
    internal class InvalidActionError(
        state: ModelPickerState,
        action: PickerAction,
    ) : AssertionError("Invalid action $action in state $state")

    override fun send(action: PickerAction) {
        scheduler.post {
            dispatch(action)
        }
    }

    /**
     * Both send and the two listeners call this, so step is the only place where the next state is
     * chosen.
     */
    private fun dispatch(action: PickerAction) {
        state.update { current ->
            val next = step(current, action)
            Logger.logger.debug("State: $current -> $next. Action: $action")
            next
        }
    }

    private fun step(state: ModelPickerState, action: PickerAction): ModelPickerState {
        return when (state) {
            is ModelPickerState.LoadingModels -> this.stepLoadingModels(state, action)
            is ModelPickerState.Scanning -> this.stepScanning(state, action)
            is ModelPickerState.Selected -> keepSelected(state, action)
            is ModelPickerState.Error -> keepError(state, action)
            is ModelPickerState.Idle -> this.stepIdle(state, action)
        }
    }

    /**
     * No action leaves Error, so a picker that has failed or been cancelled cannot be started
     * again.
     */
    private fun keepError(state: ModelPickerState.Error, action: PickerAction): ModelPickerState {
        return state
    }

    /**
     * Selected is final as well; a later Stop or Internal action does not change it.
     */
    private fun keepSelected(state: ModelPickerState.Selected, action: PickerAction): ModelPickerState {
        return state
    }

    /**
     * Start moves to LoadingModels, and mutate then subscribes to the account. Any other action
     * except Stop, such as an Internal action sent before Start, throws.
     */
    private fun stepIdle(state: ModelPickerState.Idle, action: PickerAction): ModelPickerState {
        return when (action) {
            is PickerAction.Start -> {
                ModelPickerState.LoadingModels
            }

            is PickerAction.Stop -> {
                ModelPickerState.Error(PickerErrorCode.Cancelled)
            }

            else -> {
                throw InvalidActionError(state, action)
            }
        }
    }

    private fun stepScanning(state: ModelPickerState.Scanning, action: PickerAction): ModelPickerState {
        return when (action) {
            is PickerAction.Internal.DeviceFound -> {
                ModelPickerState.Scanning(
                    this.withDeviceModels(
                        state.devices,
                        action.device,
                        action.found
                    )
                )
            }

            is PickerAction.Internal.ModelsFound -> {
                ModelPickerState.Scanning(
                    this.mergeDeviceModels(
                        action.models,
                        state.devices
                    )
                )
            }

            is PickerAction.Internal.NoModels -> {
                ModelPickerState.Error(PickerErrorCode.NoAvailableModel)
            }

            is PickerAction.Internal.NotAuthenticated -> {
                ModelPickerState.Error(PickerErrorCode.NotAuthenticated)
            }

            is PickerAction.Stop -> {
                ModelPickerState.Error(PickerErrorCode.Cancelled)
            }

            is PickerAction.Select -> {
                ModelPickerState.Selected(
                    action.model,
                    false
                )
            }

            else -> {
                // Start is the only action that ends up here, because it is invalid once the
                // picker has started.
                throw InvalidActionError(state, action)
            }
        }
    }

    private fun stepLoadingModels(
        state: ModelPickerState.LoadingModels,
        action: PickerAction,
    ): ModelPickerState {
        return when (action) {
            is PickerAction.Internal.ModelsFound -> {
                // With exactly one model there is no choice to offer, so it is selected without
                // scanning and rebond is true.
                if (action.models.size == 1) {
                    ModelPickerState.Selected(action.models.first(), true)
                } else {
                    ModelPickerState.Scanning(toDeviceStates(action.models))
                }
            }

            is PickerAction.Internal.NoModels -> {
                ModelPickerState.Error(PickerErrorCode.NoAvailableModel)
            }

            is PickerAction.Internal.NotAuthenticated -> {
                ModelPickerState.Error(PickerErrorCode.NotAuthenticated)
            }

            is PickerAction.Stop -> {
                ModelPickerState.Error(PickerErrorCode.Cancelled)
            }

            else -> {
                // DeviceFound, Select and Start are rejected while the models are still loading.
                throw InvalidActionError(state, action)
            }
        }
    }

    /**
     * Every group starts with no readers found; the scanner fills them in through DeviceFound.
     */
    private fun toDeviceStates(models: List<DatecsVersion>): List<DeviceGroup> {
        return models.map { DeviceGroup(it, emptyList()) }
    }

    private fun withDeviceModels(
        devices: List<DeviceGroup>,
        filter: DatecsVersion,
        models: List<DiscoveredReader>,
    ): List<DeviceGroup> {
        // Groups are matched by reference. For example, groups [A:[], B:[]] with a DeviceFound for
        // B carrying [r1] give [A:[], B:[r1]].
        return devices.map { current ->
            if (current.deviceModel === filter) {
                DeviceGroup(current.deviceModel, models)
            } else {
                current
            }
        }
    }

    private fun mergeDeviceModels(
        models: List<DatecsVersion>,
        devices: List<DeviceGroup>,
    ): List<DeviceGroup> {
        // The output follows the order of models. Found readers are kept only for models that are
        // still offered: [A:[r1], B:[]] merged with [B, C] gives [B:[], C:[]].
        return models.map { model ->
            val existing = devices.firstOrNull { current -> current.deviceModel === model }
            DeviceGroup(model, existing?.devices ?: emptyList())
        }
    }

    init {
        this.state = TraceableStateFlow.create(
            initialState,
            this::mutate,
        )
    }
}
