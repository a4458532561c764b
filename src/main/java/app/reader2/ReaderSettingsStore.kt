/*
 * Runs the multi-step flow for adding a card reader as a state machine. Events from callers and
 * from five child components are folded by reduce into a new ReaderState, which is held in a
 * MutableStateFlow. Callers go through dispatch, which posts onto the scheduler, while child
 * listeners call applyAction directly. Each handler returns the same state or a new one, sometimes
 * after sending a command to a child. After each change, mutate starts the children the new state
 * holds, stops those it dropped, and then tells the SettingsListener.
 */
package app.reader2

import app.platform.Logger2
import app.reader.ReaderStore
import app.reader2.BonderState.BonderStateChange
import app.reader2.ReaderModelPicker.ModelPickerState
import app.reader2.ReaderScanner.ScanState
import app.reader2.ReaderSession.ReaderEvent
import app.reader2.ReaderSession.ReaderState
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import java.util.UUID

/**
 * Every child except device is built by a factory, so each reducer branch that calls a factory
 * creates a new instance. Whether that instance is started is decided afterwards by mutate, from
 * what the old and new states hold. device is passed in ready-made and is only observed while the
 * state is CheckingBondStatus.
 */
internal class ReaderSettingsStore(
	uuid: UUID,
	private val device: ReaderStore,
	private val listener: SettingsListener,
	private val statusFactory: () -> ReadersInfoLoaderState,
	private val terminalFactory: () -> ReaderModelPicker,
	private val cardReaderFactory: (DatecsVersion) -> ReaderScanner,
	private val sessionFactory: (DatecsVersion, ScanResultInfo) -> BonderState,
	private val scope: Scheduler
) : ReaderSession {

/**
 * Every line this logger writes carries the session UUID as its tag, so the logs of separate
 * sessions can be told apart.
 */
private val logger = getSettings(Logger2.LogTags).withTag(uuid.toString())

/**
 * Starts in InitialState. mutate is passed as the flow's second argument and takes the previous
 * and current state; this is the only place mutate is handed out.
 */
private val stateStore: MutableStateFlow<ReaderState> = MutableStateFlow.create(ReaderState.InitialState, ::mutate)

/**
 * Each of the five observers below wraps a child's new state in the matching ReaderEvent and
 * reduces it at once. They are attached with scope and detached by the update*Subscription
 * methods, so a child is heard only between its start and its stop.
 */
private val statusObserver: StateListener<ReadersInfoLoaderStateChange> = object : StateListener<ReadersInfoLoaderStateChange> {
	override fun onChanged(value: ReadersInfoLoaderStateChange) {
		applyAction(ReaderEvent.ReadersInfoLoaderStateChanged(value))
	}
}

private val terminalObserver: StateListener<ModelPickerState> = object : StateListener<ModelPickerState> {
	override fun onChanged(value: ModelPickerState) {
		applyAction(ReaderEvent.ReaderModelPickerStateChanged(value))
	}
}

private val cardReaderObserver: StateListener<ScanState> = object : StateListener<ScanState> {
	override fun onChanged(value: ScanState) {
		applyAction(ReaderEvent.ReaderScannerStateChanged(value))
	}
}

private val printerObserver: StateListener<BonderStateChange> = object : StateListener<BonderStateChange> {
	override fun onChanged(value: BonderStateChange) {
		applyAction(ReaderEvent.ReaderBonderStateChanged(value))
	}
}

/**
 * Forwards the device store's state. It is attached only while getDevice returns the store, which
 * happens only in CheckingBondStatus.
 */
private val deviceObserver: StateListener<ReaderStore.State> = object : StateListener<ReaderStore.State> {
	override fun onChanged(value: ReaderStore.State) {
		applyAction(ReaderEvent.ReadersManagerStateChanged(value))
	}
}

/**
 * Returns the same flow held in stateStore; applyAction updates through this property.
 */
override val state: MutableStateFlow<ReaderState>
	get() = stateStore

override fun dispatch(event: ReaderEvent) {
	// Posting onto scope puts caller events on the same scheduler that the child listeners are
	// attached with.
	scope.post {
		applyAction(event)
	}
}

private fun applyAction(event: ReaderEvent) {
	// update hands over the current state and stores whatever reduce returns. A reducer that
	// returns the same instance leaves the state as it was, but the step is still logged. Several
	// reducers send a command to a child from inside this lambda before returning.
	state.update {
		val next = reduce(it, event)
		logger.log("State: $it -> $next. Action: $event")
		return@update next
	}
}

fun reduce(state: ReaderState, action: ReaderEvent): ReaderState {
	// Picks the handler by the current state's type; go by each handler's parameter type, not its
	// name. The when has no else branch, so a new ReaderState type needs a branch here.
	return when (state) {
	is ReaderState.InitialState -> reduceInitialState(state, action)
	is ReaderState.RequirementsDenied -> reduceWrappedState(state, action)
	is ReaderState.Loading -> reduceConnectingState(state, action)
	is ReaderState.Readers -> reducePrinterState(state, action)
	is ReaderState.LoadingModels -> reduceTerminalState(state, action)
	is ReaderState.SelectModel -> reduceTerminalSessionState(state, action)
	is ReaderState.ShowPowerOnInstructions -> reduceSessionState(state, action)
	is ReaderState.StartPairingMode -> reduceReadyState(state, action)
	is ReaderState.Scanning -> reduceCardReaderState(state, action)
	is ReaderState.CheckingBondStatus -> reduceDiscoveryState(state, action)
	is ReaderState.Bonding -> reducePairingState(state, action)
	is ReaderState.AdvertisingStopNeeded -> reduceSearchingState(state, action)
	is ReaderState.ConfirmCode -> reduceHandshakeState(state, action)
	is ReaderState.ConfirmCodeOnReader -> reduceVerifyState(state, action)
	is ReaderState.FinalizingBonding -> reduceSettledState(state, action)
	is ReaderState.BondSuccess -> reduceDoneState(state, action)
	is ReaderState.BondFailed -> reduceStoppedState(state, action)
	is ReaderState.Invalid -> reduceIdleState(state, action)
	is ReaderState.Info -> reduceReadingState(state, action)
	}
}

/**
 * Info is left through Return or Continue. Both rebuild Scanning with an empty device list and a
 * new scanner, carrying showInstructions as the boolean. Stop ends in Invalid, and every other
 * event is ignored.
 */
private fun reduceReadingState(state: ReaderState.Info, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader, emptyList(), state.showInstructions, cardReaderFactory(state.reader))
	is ReaderEvent.Continue -> ReaderState.Scanning(state.reader, emptyList(), state.showInstructions, cardReaderFactory(state.reader))
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Only Start moves the flow forward: it builds Loading with a new loader and false, and mutate
 * then attaches statusObserver and sends Connect. Stop and Return end the session in Invalid.
 */
private fun reduceInitialState(state: ReaderState.InitialState, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> ReaderState.Loading(false, statusFactory())
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Invalid
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Invalid is terminal: every event, Start included, returns the same instance, so a session that
 * reaches it cannot be restarted through dispatch.
 */
private fun reduceIdleState(state: ReaderState.Invalid, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> state
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> state
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Waits on the reader-info loader. Selected keeps the same loader inside Readers, so mutate sees a
 * non-null loader on both sides and neither cancels it nor connects it again. Bonding goes to
 * LoadingModels with a new picker unless forced is set; every Loading built in this file passes
 * false. Ready wraps this state in RequirementsDenied so the flow can resume here. Final ends in
 * Invalid.
 */
private fun reduceConnectingState(state: ReaderState.Loading, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> when (val infoLoaderState = action.infoLoaderState) {
		is ReadersInfoLoaderStateChange.Final -> ReaderState.Invalid
		is ReadersInfoLoaderStateChange.Pairing -> state
		is ReadersInfoLoaderStateChange.Connecting -> state
		is ReadersInfoLoaderStateChange.Search -> state
		is ReadersInfoLoaderStateChange.Bonding -> if (state.forced) ReaderState.Invalid else ReaderState.LoadingModels(terminalFactory())
		is ReadersInfoLoaderStateChange.Scanning -> state
		is ReadersInfoLoaderStateChange.Selected -> ReaderState.Readers(infoLoaderState.readers, state.infoLoaderState)
		is ReadersInfoLoaderStateChange.Ready -> ReaderState.RequirementsDenied(infoLoaderState.error, state)
	}
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Invalid
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Shows the loaded readers. ConnectReader and a loader Bonding change both move to LoadingModels.
 * getStatus then returns null, so mutate detaches the loader and sends it Cancel, and a new picker
 * is started.
 */
private fun reducePrinterState(state: ReaderState.Readers, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> ReaderState.LoadingModels(terminalFactory())
	is ReaderEvent.Forget -> {
		// Forget only forwards the address to the loader as SelectReader. The list changes when
		// the loader later reports Selected, which rebuilds Readers around the same loader.
		state.infoLoaderState.dispatch(ReadersInfoLoaderState.Action.SelectReader(action.address))
		state
	}
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> when (val infoLoaderState = action.infoLoaderState) {
		is ReadersInfoLoaderStateChange.Final -> ReaderState.Invalid
		is ReadersInfoLoaderStateChange.Pairing -> state
		is ReadersInfoLoaderStateChange.Connecting -> state
		is ReadersInfoLoaderStateChange.Search -> state
		is ReadersInfoLoaderStateChange.Bonding -> ReaderState.LoadingModels(terminalFactory())
		is ReadersInfoLoaderStateChange.Scanning -> state
		is ReadersInfoLoaderStateChange.Selected -> ReaderState.Readers(infoLoaderState.readers, state.infoLoaderState)
		is ReadersInfoLoaderStateChange.Ready -> ReaderState.RequirementsDenied(infoLoaderState.error, state)
	}
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Invalid
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Waits on the model picker. Scanning moves to SelectModel with the same picker, so mutate does
 * not restart it. Selected goes to the power-on instructions when isLegacyModel is true, and
 * otherwise straight to Scanning with a new scanner. Either way the picker is no longer held, so
 * mutate stops it. rebond from the picker becomes the boolean carried through the rest of the
 * flow.
 */
private fun reduceTerminalState(state: ReaderState.LoadingModels, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Invalid
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> when (val modelPickerState = action.modelPickerState) {
		is ModelPickerState.Error -> ReaderState.Invalid
		is ModelPickerState.LoadingModels -> state
		is ModelPickerState.Idle -> state
		is ModelPickerState.Scanning -> ReaderState.SelectModel(modelPickerState.devices, state.modelPickerState)
		is ModelPickerState.Selected -> if (isLegacyModel(modelPickerState.model)) {
			ReaderState.ShowPowerOnInstructions(modelPickerState.model, modelPickerState.rebond)
		} else {
			// The scan starts with no devices; the list is filled by later ScanState.Scanning
			// changes.
			ReaderState.Scanning(modelPickerState.model, emptyList(), modelPickerState.rebond, cardReaderFactory(modelPickerState.model))
		}
	}
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Handles picker changes the same way as LoadingModels. The extra case is the user's model choice.
 */
private fun reduceTerminalSessionState(state: ReaderState.SelectModel, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Invalid
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> {
		// The choice is sent to the picker rather than applied here. The result comes back as a
		// Selected change, handled below.
		state.modelPickerState.send(ReaderModelPicker.PickerAction.Select(action.reader))
		state
	}
	is ReaderEvent.ReaderModelPickerStateChanged -> when (val modelPickerState = action.modelPickerState) {
		is ModelPickerState.Error -> ReaderState.Invalid
		is ModelPickerState.LoadingModels -> state
		is ModelPickerState.Idle -> state
		is ModelPickerState.Scanning -> ReaderState.SelectModel(modelPickerState.devices, state.modelPickerState)
		is ModelPickerState.Selected -> if (isLegacyModel(modelPickerState.model)) {
			ReaderState.ShowPowerOnInstructions(modelPickerState.model, modelPickerState.rebond)
		} else {
			ReaderState.Scanning(modelPickerState.model, emptyList(), modelPickerState.rebond, cardReaderFactory(modelPickerState.model))
		}
	}
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Return depends on rebond: when it is set the session ends in Invalid, otherwise the flow goes
 * back to model loading with a new picker. Continue moves on to StartPairingMode with the same
 * model and flag.
 */
private fun reduceSessionState(state: ReaderState.ShowPowerOnInstructions, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> if (state.rebond) ReaderState.Invalid else ReaderState.LoadingModels(terminalFactory())
	is ReaderEvent.Continue -> ReaderState.StartPairingMode(state.reader, state.rebond)
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Return goes back to the instructions, and Continue starts scanning with a new scanner.
 * pairingRequired is the boolean handed on under each next state's own field name.
 */
private fun reduceReadyState(state: ReaderState.StartPairingMode, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.ShowPowerOnInstructions(state.reader, state.pairingRequired)
	is ReaderEvent.Continue -> ReaderState.Scanning(state.reader, emptyList(), state.pairingRequired, cardReaderFactory(state.reader))
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Holds the scanner. The device list is replaced only by Scanning changes, which keep the same
 * scanner instance, so updateCardReaderSubscription leaves it running. FailedScan builds a new
 * scanner, and because that check compares by identity, the old scanner is stopped and the new one
 * started. Done moves to CheckingBondStatus, which stops the scanner and attaches the device store
 * listener.
 */
private fun reduceCardReaderState(state: ReaderState.Scanning, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> {
		// The chosen address goes to the scanner, and the chosen device comes back as
		// ScanState.Done.
		state.scannerState.dispatch(ReaderScanner.ScanAction.Select(action.address))
		state
	}
	is ReaderEvent.Return -> if (isLegacyModel(state.reader)) {
		// A model for which isLegacyModel is true goes back to pairing mode whatever the flag. The
		// flag is tested only for other models.
		ReaderState.StartPairingMode(state.reader, state.filtered)
	} else if (state.filtered) {
		ReaderState.Invalid
	} else {
		// With the flag clear, the flow restarts at Loading with a new loader. getCardReader gives
		// null there, so mutate stops the scanner and connects the loader.
		ReaderState.Loading(false, statusFactory())
	}
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> when (val scannerState = action.scannerState) {
		is ScanState.Initial -> state
		is ScanState.RequirementsDenied -> ReaderState.RequirementsDenied(scannerState.denials, state)
		is ScanState.CheckingRequirements -> state
		is ScanState.InitializingScanner -> state
		is ScanState.FailedScan -> ReaderState.Scanning(state.reader, emptyList(), state.filtered, cardReaderFactory(state.reader))
		is ScanState.Scanning -> ReaderState.Scanning(state.reader, scannerState.devices, state.filtered, state.scannerState)
		is ScanState.StoppingScanner -> state
		is ScanState.VerifyingRequirements -> state
		is ScanState.Done -> ReaderState.CheckingBondStatus(state.reader, scannerState.device, state.filtered)
	}
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> if (state.filtered)
		// With the flag set, Info opens the Info state. With it clear, the else branch opens
		// SelectModel with an empty list and a new picker, which mutate starts.
		ReaderState.Info(state.reader, state.filtered)
	else
		ReaderState.SelectModel(emptyList(), terminalFactory())
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Wraps a state that hit denied requirements. Stop ends the session; any other event is reduced
 * against the wrapped state. If that yields RequirementsDenied again, an equal requirement list
 * keeps this instance and a different one builds a new wrapper. Any other result replaces the
 * wrapper. The getters used by mutate look through this wrapper, so the wrapped state's children
 * keep running meanwhile.
 */
private fun reduceWrappedState(state: ReaderState.RequirementsDenied, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Stop -> ReaderState.Invalid
	else -> {
		// The wrapped state handles the action; unchanged denied requirements keep this instance
		val previous = reduce(state.previousState, action)
		when (previous) {
			is ReaderState.RequirementsDenied -> if (previous.requirements.size != state.requirements.size || !previous.requirements.containsAll(state.requirements)) {
				// The new wrapper keeps this wrapper's inner state. The reducers that build
				// RequirementsDenied wrap the very state that was reduced, so this is the same
				// inner state.
				ReaderState.RequirementsDenied(previous.requirements, state.previousState)
			} else {
				state
			}
			else -> previous
		}
	}
	}
}

/**
 * Waits on the device store, whose listener mutate attaches on entry. If the store is Empty, or
 * holds no reader with the scanned device's serial number, bonding starts with a new bonder. A
 * matching reader ends the flow at once in BondSuccess; any other store state ends in Invalid.
 * Return scans again with a new scanner, carrying the boolean stored here as bonded.
 */
private fun reduceDiscoveryState(state: ReaderState.CheckingBondStatus, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader, emptyList(), state.bonded, cardReaderFactory(state.reader))
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> when (val managerState = action.managerState) {
		is ReaderStore.State.Empty -> ReaderState.Bonding(state.reader, state.device, state.bonded, sessionFactory(state.reader, state.device))
		is ReaderStore.State.HasReaders -> {
			// The match is by serialNumber only. firstOrNull takes the first reader that matches
			// and gives null when none does.
			val discovered = managerState.readers
				.firstOrNull { it.device.serialNumber == state.device.serialNumber }
			if (discovered != null)
				ReaderState.BondSuccess(discovered.key, discovered.device)
			else
				ReaderState.Bonding(state.reader, state.device, state.bonded, sessionFactory(state.reader, state.device))
		}
		else -> ReaderState.Invalid
	}
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Bonding, ConfirmCode, ConfirmCodeOnReader, FinalizingBonding and AdvertisingStopNeeded share the
 * bonder. Every bonder change goes through createPairingState. Return drops the bonder and scans
 * again with a new scanner, so mutate detaches the bonder and sends it Cancelled.
 */
private fun reducePairingState(state: ReaderState.Bonding, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader, emptyList(), state.retry, cardReaderFactory(state.reader))
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> createPairingState(state, state.reader, state.device, state.bonderState, state.retry, action.bonderState)
	}
}

/**
 * Same as Bonding. Here a ConfirmCode event is ignored; only a bonder change or Return leaves this
 * state.
 */
private fun reduceVerifyState(state: ReaderState.ConfirmCodeOnReader, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader, emptyList(), state.retry, cardReaderFactory(state.reader))
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> createPairingState(state, state.reader, state.device, state.bonderState, state.retry, action.bonderState)
	}
}

/**
 * The user's confirmation is sent to the bonder and the state stays put; the bonder's next change
 * moves the flow on.
 */
private fun reduceHandshakeState(state: ReaderState.ConfirmCode, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> {
		state.bonderState.onAction(BonderState.BondingAction.Confirm)
		state
	}
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader, emptyList(), state.retry, cardReaderFactory(state.reader))
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> createPairingState(state, state.reader, state.device, state.bonderState, state.retry, action.bonderState)
	}
}

/**
 * reader, device and bonderState are nullable on this state and are read with !!, so each must be
 * set before an event that uses it arrives. Here Continue, not ConfirmCode, is what sends Confirm
 * to the bonder.
 */
private fun reduceSearchingState(state: ReaderState.AdvertisingStopNeeded, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader!!, emptyList(), state.retry, cardReaderFactory(state.reader!!))
	is ReaderEvent.Continue -> {
		state.bonderState!!.onAction(BonderState.BondingAction.Confirm)
		state
	}
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> createPairingState(state, state.reader!!, state.device!!, state.bonderState!!, state.retry, action.bonderState)
	}
}

/**
 * This state holds no bonder, so bonder changes are ignored. Return and Continue both retry from a
 * fresh scan with the same boolean.
 */
private fun reduceStoppedState(state: ReaderState.BondFailed, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader, emptyList(), state.retry, cardReaderFactory(state.reader))
	is ReaderEvent.Continue -> ReaderState.Scanning(state.reader, emptyList(), state.retry, cardReaderFactory(state.reader))
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * After success, Return and Continue both restart at Loading with a new loader, so the reader list
 * is loaded again.
 */
private fun reduceDoneState(state: ReaderState.BondSuccess, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Loading(false, statusFactory())
	is ReaderEvent.Continue -> ReaderState.Loading(false, statusFactory())
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> state
	}
}

/**
 * Same as Bonding: only a bonder change or Return leaves this state.
 */
private fun reduceSettledState(state: ReaderState.FinalizingBonding, action: ReaderEvent): ReaderState {
	return when (action) {
	is ReaderEvent.Start -> state
	is ReaderEvent.ConnectReader -> state
	is ReaderEvent.Forget -> state
	is ReaderEvent.Stop -> ReaderState.Invalid
	is ReaderEvent.ReadersInfoLoaderStateChanged -> state
	is ReaderEvent.ConfirmCode -> state
	is ReaderEvent.BondDevice -> state
	is ReaderEvent.Return -> ReaderState.Scanning(state.reader, emptyList(), state.retry, cardReaderFactory(state.reader))
	is ReaderEvent.Continue -> state
	is ReaderEvent.ReaderScannerStateChanged -> state
	is ReaderEvent.ReadersManagerStateChanged -> state
	is ReaderEvent.SelectModel -> state
	is ReaderEvent.ReaderModelPickerStateChanged -> state
	is ReaderEvent.Info -> state
	is ReaderEvent.ReaderBonderStateChanged -> createPairingState(state, state.reader, state.device, state.bonderState, state.retry, action.bonderState)
	}
}

/**
 * Maps one bonder change to the next state. Passing the same bonderState into Bonding,
 * ConfirmCode, ConfirmCodeOnReader and FinalizingBonding keeps the bonder non-null across them, so
 * mutate neither restarts nor cancels it. Done and Failed build states without a bonder, so mutate
 * detaches it and sends Cancelled. BondSuccess takes its key and device from the change. Idle
 * keeps the current state.
 */
private fun createPairingState(state: ReaderState, reader: DatecsVersion, device: ScanResultInfo, bonderState: BonderState, retry: Boolean, change: BonderStateChange): ReaderState {
	return when (change) {
	is BonderStateChange.InProgress -> ReaderState.Bonding(reader, device, retry, bonderState)
	is BonderStateChange.Idle -> state
	is BonderStateChange.ConfirmCode -> ReaderState.ConfirmCode(change.code, reader, device, retry, bonderState)
	is BonderStateChange.ConfirmCodeOnReader -> ReaderState.ConfirmCodeOnReader(change.code, reader, device, retry, bonderState)
	is BonderStateChange.Working -> ReaderState.FinalizingBonding(reader, device, retry, bonderState)
	is BonderStateChange.Done -> ReaderState.BondSuccess(change.readerId, change.device)
	is BonderStateChange.Failed -> ReaderState.BondFailed(change.failure, reader, device, retry)
	}
}

/**
 * These getters give mutate the child each state holds, or null. RequirementsDenied is looked
 * through, so wrapping a state neither stops nor restarts its children.
 */
private fun getPrinter(state: ReaderState): BonderState? = when (state) {
	is ReaderState.RequirementsDenied -> getPrinter(state.previousState)
	is ReaderState.Bonding -> state.bonderState
	is ReaderState.AdvertisingStopNeeded -> state.bonderState
	is ReaderState.ConfirmCode -> state.bonderState
	is ReaderState.ConfirmCodeOnReader -> state.bonderState
	is ReaderState.FinalizingBonding -> state.bonderState
	else -> null
}

private fun getTerminal(state: ReaderState): ReaderModelPicker? = when (state) {
	is ReaderState.RequirementsDenied -> getTerminal(state.previousState)
	is ReaderState.LoadingModels -> state.modelPickerState
	is ReaderState.SelectModel -> state.modelPickerState
	else -> null
}

private fun getCardReader(state: ReaderState): ReaderScanner? = when (state) {
	is ReaderState.RequirementsDenied -> getCardReader(state.previousState)
	is ReaderState.Scanning -> state.scannerState
	else -> null
}

/**
 * The loader lives only in Loading and Readers, so moving between them with the same loader keeps
 * it connected.
 */
private fun getStatus(state: ReaderState): ReadersInfoLoaderState? = when (state) {
	is ReaderState.RequirementsDenied -> getStatus(state.previousState)
	is ReaderState.Loading -> state.infoLoaderState
	is ReaderState.Readers -> state.infoLoaderState
	else -> null
}

/**
 * Unlike the other getters, this one does not look through RequirementsDenied. It returns the
 * constructor's store only while the state itself is CheckingBondStatus.
 */
private fun getDevice(state: ReaderState): ReaderStore? = when (state) {
	is ReaderState.CheckingBondStatus -> device
	else -> null
}

// Whether the model needs the power-on instructions before scanning
private fun isLegacyModel(reader: DatecsVersion): Boolean {
	// The when covers every model value with no else, so a new model value needs a branch here.
	return when (reader) {
	DatecsVersion.DatecsV1 -> true
	DatecsVersion.DatecsV2 -> false
	// This model must never reach the flow: any reducer that checks a state or Selected change
	// carrying it throws AssertionError.
	DatecsVersion.DatecsTouchV1 -> throw AssertionError()
	}
}

/**
 * Acts only when a bonder appears or disappears; moving between two states that both hold a bonder
 * does nothing. The listener is removed before Cancelled, so changes the bonder reports while
 * stopping are not forwarded. It is added before Start, so the first changes after Start are
 * caught.
 */
private fun updatePrinterSubscription(previous: BonderState?, current: BonderState?) {
	if (previous != null && current == null) {
		previous.state.removeListener(printerObserver)
		previous.onAction(BonderState.BondingAction.Cancelled)
	}
	if (previous == null && current != null) {
		current.state.addListener(printerObserver, scope)
		current.onAction(BonderState.BondingAction.Start)
	}
}

/**
 * Follows the same null-only rule as the bonder, sending Stop and Start to the picker.
 */
private fun updateTerminalSubscription(previous: ReaderModelPicker?, current: ReaderModelPicker?) {
	if (previous != null && current == null) {
		previous.getState().removeListener(terminalObserver)
		previous.send(ReaderModelPicker.PickerAction.Stop)
	}
	if (previous == null && current != null) {
		current.getState().addListener(terminalObserver, scope)
		current.send(ReaderModelPicker.PickerAction.Start)
	}
}

/**
 * Unlike the other children, the scanner is compared by identity. A different instance stops the
 * old scanner and starts the new one even when both states hold one. Example: FailedScan replaces
 * the scanner, so the old one gets Stop and the new one Start. A Scanning change keeps the
 * instance, and nothing is sent.
 */
private fun updateCardReaderSubscription(previous: ReaderScanner?, current: ReaderScanner?) {
	if (previous != null) {
		if (current == null || previous !== current) {
			previous.getState().removeListener(cardReaderObserver)
			previous.dispatch(ReaderScanner.ScanAction.Stop)
		}
	}
	if (current != null) {
		if (previous == null || previous !== current) {
			current.getState().addListener(cardReaderObserver, scope)
			current.dispatch(ReaderScanner.ScanAction.Start)
		}
	}
}

/**
 * Connect sets the loader going when Loading is entered. Cancel is sent when the flow leaves
 * Loading and Readers for a state without a loader.
 */
private fun updateStatusSubscription(previous: ReadersInfoLoaderState?, current: ReadersInfoLoaderState?) {
	if (previous != null && current == null) {
		previous.state.removeListener(statusObserver)
		previous.dispatch(ReadersInfoLoaderState.Action.Cancel)
	}
	if (previous == null && current != null) {
		current.state.addListener(statusObserver, scope)
		current.dispatch(ReadersInfoLoaderState.Action.Connect)
	}
}

/**
 * The store is only listened to; no command is sent to it in either direction.
 */
private fun updateDeviceSubscription(previous: ReaderStore?, current: ReaderStore?) {
	if (previous != null && current == null) {
		previous.state.removeListener(deviceObserver)
	}
	if (previous == null && current != null) {
		current.state.addListener(deviceObserver, scope)
	}
}

// Starts and stops the child components so they follow the new state
internal fun mutate(previous: ReaderState, current: ReaderState) {
	// Each child is handled from the states before and after the change, in the order loader,
	// picker, scanner, bonder, store. The listener hears of the change only after every child has
	// been started or stopped. Example: going from CheckingBondStatus to Bonding removes the store
	// listener, then the bonder gets printerObserver and Start.
	updateStatusSubscription(getStatus(previous), getStatus(current))
	updateTerminalSubscription(getTerminal(previous), getTerminal(current))
	updateCardReaderSubscription(getCardReader(previous), getCardReader(current))
	updatePrinterSubscription(getPrinter(previous), getPrinter(current))
	updateDeviceSubscription(getDevice(previous), getDevice(current))
	listener.onStateChanged(previous, current)
}

}
