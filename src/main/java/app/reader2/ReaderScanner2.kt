/*
 * Runs a device scan as a state machine: dispatch2 stores what reduce returns, and reduce picks a
 * handler by state type that returns the next state, keeps the current one or throws
 * InvalidTransitionError. mutate receives each old and new state and holds every side effect:
 * starting the doScan thread, closing the scan handle, arming and cancelling a 500 ms verification
 * timeout, and attaching the requirements listener. Actions arrive from three places: outside
 * callers through dispatch, requirement results through the listener, and filtered scan events
 * from doScan's thread.
 */
package app.reader2

import app.bluetooth.ScanEvent
import app.bluetooth.ScanEventType
import app.bluetooth.DiscoveredDevice
import app.bluetooth.modelId
import app.bluetooth.productId
import app.bluetooth.Scanner
import app.platform.Logger2
import app.reader.ReaderProviders
import app.reader2.ReaderScanner.ScanAction
import app.reader2.ReaderScanner.ScanAction.ScannerEvent
import app.reader2.ReaderScanner.ScanFailure
import app.reader2.ReaderScanner.ScanState
import app.scheduler.Scheduler
import app.scheduler.ThreadFactory
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.statemachine.ModelCatalog
import card.reader.Analytics
import card.reader.DeviceColor
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ReaderScanner2(
    private val readerSession: Analytics,
    private val discovery: Scanner,
    private val config: DeviceFilter,
    private val threadFactory: ThreadFactory = ThreadFactory.factory,
    private val scheduler: Scheduler = ReaderProviders.getReadersManagerCache(
        Scheduler
    ),
    initialState: ScanState = ScanState.Initial
) : ReaderScanner {

    /**
     * This tag names the logger and the scanner thread, and it is the key of the delayed timeout,
     * so cancel(scannerTag) aims at this instance's task.
     */
    private val scannerTag = "${config.deviceModel}-${hashCode()}"
    /**
     * ScannerLogger ignores the tags argument and returns one shared logger, so only withTag tells
     * scanners apart in the logs.
     */
    private val logger = ScannerLogger.logger(Logger2.LogTags).withTag(scannerTag)
    /**
     * Finished becomes RequirementsGranted and Failed becomes RequirementsDeniedEvent with its
     * denials. mutate attaches this listener only while isScanning holds.
     */
    private val stateListener = object : StateListener<Analytics.Result> {
        override fun onChanged(value: Analytics.Result) {
            when (value) {
                is Analytics.Result.Finished -> dispatch2(ScannerEvent.RequirementsGranted)
                is Analytics.Result.Failed -> dispatch2(
                    ScannerEvent.RequirementsDeniedEvent(value.denials)
                )
            }
        }
    }

    /**
     * mutate is the callback that receives the old and new state, and every transition side effect
     * starts there.
     */
    private val state = MutableStateFlow.create(
        initialState,
        ::mutate
    )

    override fun getState(): StateFlow<ScanState> = state

    /**
     * Outside callers' actions run later on the scheduler, not on the calling thread. The
     * listener, the scan thread and the timeout call dispatch2 directly.
     */
    override fun dispatch(action: ScanAction) {
        scheduler.post { dispatch2(action) }
    }

    /**
     * reduce computes the next state inside state.update, and each transition is logged. An
     * InvalidTransitionError from reduce leaves from inside update. The Boolean is whatever update
     * returns, and doScan uses it to decide whether to read events.
     */
    private fun dispatch2(action: ScanAction): Boolean {
        return state.update {
            val newState = reduce(it, action)
            logger.debug("State: $it -> $newState. Action: $action")
            newState
        }
    }

    /**
     * Runs on the thread that mutate starts on entering InitializingScanner. It reports
     * ScannerThreadStarted with the handle, feeds scan events until the sequence ends, and always
     * reports ScannerThreadStopped on the way out.
     */
    private fun doScan() {
        try {
            logger.debug("Starting scanner thread")

            try {
                // use closes the handle when the block exits, whether normally or by exception. A
                // null handle makes !! throw NullPointerException, which none of the catches below
                // take, but the finally still reports the stop.
                discovery.startScan(config.getScanFilter())!!.use {
                    // Events are read only when dispatch2 returns true for the started event.
                    // Otherwise use closes the handle at once.
                    if (dispatch2(
                            ScannerEvent.ScannerThreadStarted(it)
                        )
                    ) {
                        // generateSequence ends at the first null from next(), and that is the
                        // only normal way out of this loop. Events whose item fails matchesDevice
                        // are dropped. DeviceFound carries the matchesState result, which
                        // reduceDevices later passes to toDevice as the paired flag. Every other
                        // event type becomes DeviceLost.
                        generateSequence { it.next() }
                            .filter(
                                ({ e: ScanEvent ->
                                    config.matchesDevice(
                                        e.item
                                    )
                                })
                            )
                            .map(
                                ({ e: ScanEvent ->
                                    if (e.type == ScanEventType.DeviceFound) {
                                        ScannerEvent.DeviceFound(
                                            e.item!!,
                                            config.matchesState(e.item)
                                        )
                                    } else {
                                        ScannerEvent.DeviceLost(e.item!!)
                                    }
                                })
                            )
                            .forEach(({ e: ScannerEvent ->
                                dispatch2(
                                    e
                                )
                            }))
                    }
                }
            } catch (e: SecurityException) {
                // Only these three exception types are logged and swallowed. Any other exception
                // propagates after the finally block runs.
                logger.error("Scanning error", e)
            } catch (e: IOException) {
                logger.error("Scanning error", e)
            } catch (e: TimeoutException) {
                logger.error("Scanning error", e)
            }
        } finally {
            // This stop report lets StoppingScanner reach its target state. It also moves
            // InitializingScanner or Scanning to VerifyingRequirements, whatever ended the thread.
            dispatch2(
                ScannerEvent.ScannerThreadStopped
            )
            logger.debug("Scanner thread stopped")
        }
    }

    /**
     * Decides when the requirements listener is attached. It is true from CheckingRequirements
     * through VerifyingRequirements, RequirementsDenied included, and false in Initial,
     * StoppingScanner and the two end states.
     */
    private fun isScanning(state: ScanState): Boolean {
        return when (state) {
            is ScanState.Initial -> false
            is ScanState.CheckingRequirements -> true
            is ScanState.RequirementsDenied -> true
            is ScanState.InitializingScanner -> true
            is ScanState.Scanning -> true
            is ScanState.VerifyingRequirements -> true
            is ScanState.StoppingScanner -> false
            is ScanState.Done -> false
            is ScanState.FailedScan -> false
        }
    }

    /**
     * Inserts or updates a device keyed by serialNumber and keeps list order. With devices
     * [A(serial 1, unpaired)]: finding serial 1 unpaired returns the same state object, serial 1
     * paired replaces A in place, and serial 2 is appended.
     */
    private fun withDevice(state: ScanState.Scanning, device: ScanResultInfo): ScanState.Scanning {
        val oldDevices = state.devices.toMutableList()
        val index = oldDevices.indexOfFirst {
            it.serialNumber == device.serialNumber
        }

        if (index != -1) {
            // Only a change of isPaired counts as an update. Other differing fields of a known
            // serial number are not stored.
            if (oldDevices[index].isPaired == device.isPaired) {
                return state
            }

            oldDevices[index] = device
        } else {
            oldDevices.add(device)
        }

        return ScanState.Scanning(oldDevices, state.thread)
    }

    private fun withoutDevice(state: ScanState.Scanning,
        device: ScanResultInfo
    ): ScanState.Scanning {
        // Removes every entry with that serial number. When nothing matches, the same instance is
        // returned instead of an equal copy.
        val devices = state.devices.filter {
            it.serialNumber != device.serialNumber
        }

        if (state.devices.size == devices.size) {
            return state
        }

        return ScanState.Scanning(devices, state.thread)
    }

    /**
     * Routes by current state type only. The live-state handlers list every action, so an action
     * that means nothing in that state throws rather than being ignored. Done and FailedScan
     * accept any action and stay as they are.
     */
    private fun reduce(state: ScanState, action: ScanAction): ScanState {
        return when (state) {
            is ScanState.Initial -> reduceIdle(
                state,
                action
            )
            is ScanState.CheckingRequirements -> reduceInitial(
                state,
                action
            )
            is ScanState.InitializingScanner -> reduceScanning(
                state,
                action
            )
            is ScanState.RequirementsDenied -> reduceFound(
                state,
                action
            )
            is ScanState.Scanning -> reduceDevices(
                state,
                action
            )
            is ScanState.StoppingScanner -> reduceWaiting(
                state,
                action
            )
            is ScanState.VerifyingRequirements -> reduceStopped(
                state,
                action
            )
            is ScanState.Done -> reduceKeep(
                state,
                action
            )
            is ScanState.FailedScan -> reduceKeepCancelled(
                state,
                action
            )
        }
    }

    /**
     * Waits for the listener. A grant starts the scanner and a denial records its denials. Stop
     * ends as Cancelled, since no thread exists yet.
     */
    private fun reduceInitial(state: ScanState.CheckingRequirements,
        action: ScanAction
    ): ScanState {
        return when (action) {
            is ScanAction.Stop -> ScanState.FailedScan(
                ScanFailure.Cancelled
            )
            is ScannerEvent.RequirementsGranted -> ScanState.InitializingScanner
            is ScannerEvent.RequirementsDeniedEvent ->
                ScanState.RequirementsDenied(action.denials)
            is ScanAction.Select -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStarted -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStopped -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceFound -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceLost -> throw InvalidTransitionError(
                state,
                action
            )
            is ScanAction.Start -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsVerificationTimeout ->
                throw InvalidTransitionError(
                    state,
                    action
                )
        }
    }

    /**
     * Done is terminal: every action, Start included, leaves it unchanged.
     */
    private fun reduceKeep(state: ScanState.Done,
        action: ScanAction
    ): ScanState {
        return state
    }

    /**
     * FailedScan is terminal in the same way, whether Cancelled or Failed.
     */
    private fun reduceKeepCancelled(state: ScanState.FailedScan,
        action: ScanAction
    ): ScanState {
        return state
    }

    /**
     * Only Start and Stop are accepted here. Stop finishes at once as Cancelled because nothing is
     * running.
     */
    private fun reduceIdle(state: ScanState.Initial,
        action: ScanAction
    ): ScanState {
        return when (action) {
            is ScanAction.Start ->
                ScanState.CheckingRequirements
            is ScanAction.Stop -> ScanState.FailedScan(
                ScanFailure.Cancelled
            )
            is ScanAction.Select -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsGranted -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsDeniedEvent -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStarted -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStopped -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceFound -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceLost -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsVerificationTimeout -> throw InvalidTransitionError(
                state,
                action
            )
        }
    }

    /**
     * The thread has started but has not reported a handle yet. Stop and a denial go through
     * StoppingScanner until the thread reports it stopped. A stop report with no handle means the
     * scan ended early, so requirements are re-verified.
     */
    private fun reduceScanning(state: ScanState.InitializingScanner,
        action: ScanAction
    ): ScanState {
        return when (action) {
            is ScanAction.Stop -> ScanState.StoppingScanner(
                ScanState.FailedScan(
                    ScanFailure.Cancelled
                )
            )
            is ScannerEvent.ScannerThreadStarted -> ScanState.Scanning(
                emptyList(),
                action.handle
            )
            is ScannerEvent.ScannerThreadStopped ->
                ScanState.VerifyingRequirements
            is ScannerEvent.RequirementsGranted -> {
                // A repeated grant keeps the current state
                state
            }
            is ScannerEvent.RequirementsDeniedEvent -> ScanState.StoppingScanner(
                ScanState.RequirementsDenied(action.denials)
            )
            is ScanAction.Select -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceLost -> throw InvalidTransitionError(
                state,
                action
            )
            is ScanAction.Start -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceFound -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsVerificationTimeout -> throw InvalidTransitionError(
                state,
                action
            )
        }
    }

    /**
     * A later grant returns to InitializingScanner, which starts a new thread. A further denial
     * replaces the stored denials.
     */
    private fun reduceFound(state: ScanState.RequirementsDenied,
        action: ScanAction
    ): ScanState {
        return when (action) {
            is ScanAction.Stop -> ScanState.FailedScan(
                ScanFailure.Cancelled
            )
            is ScannerEvent.RequirementsGranted ->
                ScanState.InitializingScanner
            is ScannerEvent.RequirementsDeniedEvent ->
                ScanState.RequirementsDenied(action.denials)
            is ScanAction.Select -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStarted -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStopped -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceFound -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.DeviceLost -> throw InvalidTransitionError(
                state,
                action
            )
            is ScanAction.Start -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsVerificationTimeout -> throw InvalidTransitionError(
                state,
                action
            )
        }
    }


    /**
     * Device events edit the list. Select and Stop head for StoppingScanner with Done or Cancelled
     * as the target, and a denial stops the thread before RequirementsDenied is shown.
     */
    private fun reduceDevices(state: ScanState.Scanning,
        action: ScanAction
    ): ScanState {
        return when (action) {
            is ScanAction.Stop -> ScanState.StoppingScanner(
                ScanState.FailedScan(
                    ScanFailure.Cancelled
                )
            )
            is ScanAction.Select -> {
                // Select matches action.name (the address the screens send) against address. An
                // unknown name keeps scanning.
                val device = state.devices.firstOrNull {
                    it.address == action.name
                }
                // Wrapping the result lets mutate close the handle, and the caller sees Done only
                // after the scan thread reports it stopped.
                if (device != null)
                    ScanState.StoppingScanner(
                        ScanState.Done(
                            device
                        )
                    )
                else
                    state
            }
            is ScannerEvent.DeviceFound -> withDevice(
                state,
                toDevice(
                    action.device,
                    action.isNewDevice
                )
            )
            is ScannerEvent.DeviceLost -> withoutDevice(
                state,
                toDevice(
                    action.device,
                    false
                )
            )
            is ScannerEvent.ScannerThreadStopped -> {
                // No stop was requested in Scanning, so the thread ended on its own.
                // VerifyingRequirements then gives the listener 500 ms to report a denial before
                // the scan fails.
                ScanState.VerifyingRequirements
            }
            is ScannerEvent.RequirementsGranted -> {
                // A repeated grant keeps the current state
                state
            }
            is ScannerEvent.RequirementsDeniedEvent -> ScanState.StoppingScanner(
                ScanState.RequirementsDenied(action.denials)
            )
            is ScanAction.Start -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStarted -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsVerificationTimeout -> throw InvalidTransitionError(
                state,
                action
            )
        }
    }

    /**
     * previous holds the final state while the thread winds down, and ScannerThreadStopped returns
     * it. Late thread, device and requirement events are ignored.
     */
    private fun reduceWaiting(state: ScanState.StoppingScanner,
        action: ScanAction
    ): ScanState {
        return when (action) {
            is ScanAction.Stop ->
                if (state.previous is ScanState.FailedScan)
                    // A repeated Stop keeps the same state. A Stop while heading for Done or
                    // RequirementsDenied replaces that target, e.g. StoppingScanner(Done(d))
                    // becomes StoppingScanner(FailedScan(Cancelled)).
                    state
                else
                    ScanState.StoppingScanner(
                        ScanState.FailedScan(
                            ScanFailure.Cancelled
                        )
                    )
            is ScannerEvent.ScannerThreadStopped -> state.previous

            is ScannerEvent.ScannerThreadStarted,
            is ScannerEvent.RequirementsGranted,
            is ScannerEvent.RequirementsDeniedEvent,
            is ScannerEvent.DeviceFound,
            is ScannerEvent.DeviceLost -> state

            is ScanAction.Start -> throw InvalidTransitionError(
                state,
                action
            )
            is ScanAction.Select -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.RequirementsVerificationTimeout -> throw InvalidTransitionError(
                state,
                action
            )
        }
    }

    /**
     * Entered when the thread stopped unasked, with the 500 ms timeout armed by mutate. A denial
     * explains the stop as RequirementsDenied and the timeout turns it into FailedScan(Failed). A
     * grant or a leftover device event changes nothing.
     */
    private fun reduceStopped(state: ScanState.VerifyingRequirements,
        action: ScanAction
    ): ScanState {
        return when (action) {
            is ScanAction.Stop -> ScanState.FailedScan(
                ScanFailure.Cancelled
            )
            is ScannerEvent.RequirementsGranted,
            is ScannerEvent.DeviceFound,
            is ScannerEvent.DeviceLost -> state
            is ScannerEvent.RequirementsDeniedEvent ->
                ScanState.RequirementsDenied(action.denials)
            is ScannerEvent.RequirementsVerificationTimeout ->
                ScanState.FailedScan(ScanFailure.Failed)
            is ScannerEvent.ScannerThreadStarted -> throw InvalidTransitionError(
                state,
                action
            )
            is ScanAction.Start -> throw InvalidTransitionError(
                state,
                action
            )
            is ScanAction.Select -> throw InvalidTransitionError(
                state,
                action
            )
            is ScannerEvent.ScannerThreadStopped -> throw InvalidTransitionError(
                state,
                action
            )
        }
    }

    /**
     * A missing name gives empty strings for both name fields, and an unknown model gives
     * DeviceColor.Unknown. The second name drops a fixed prefix when it starts with one.
     */
    private fun toDevice(device: DiscoveredDevice, paired: Boolean): ScanResultInfo {
        val model = ModelCatalog.find(device.modelId)

        return ScanResultInfo(
            device.name ?: "",
            model?.color ?: DeviceColor.Unknown,
            device.address,
            device.name?.let {
                it.removePrefix(
                    "zalsaVel "
                )
            } ?: "",
            device.productId,
            paired
        )
    }

    /**
     * Each check fires only on entering or leaving a state, so updates that stay within a state
     * repeat nothing. E.g. InitializingScanner to Scanning does nothing, since both count as
     * scanning. Scanning to StoppingScanner closes the handle and removes the listener.
     */
    internal fun mutate(oldState: ScanState, newState: ScanState) {
        if (oldState !is ScanState.InitializingScanner &&
            newState is ScanState.InitializingScanner
        ) {
            // A new thread runs doScan each time InitializingScanner is entered, including again
            // after a grant in RequirementsDenied.
            threadFactory.newThread(
                "readers-scanner-$scannerTag",
                false,
                ::doScan
            ).start()
        }
        if (oldState is ScanState.Scanning &&
            newState !is ScanState.Scanning
        ) {
            // The handle belongs to the Scanning state, so leaving that state by any route closes
            // it.
            oldState.thread.close()
        }

        if (oldState !is ScanState.VerifyingRequirements &&
            newState is ScanState.VerifyingRequirements
        ) {
            // reduceStopped is the only handler that accepts RequirementsVerificationTimeout.
            // Every other state except Done and FailedScan throws on it.
            scheduler.postDelayed(scannerTag, 500, TimeUnit.MILLISECONDS) {
                dispatch2(
                    ScannerEvent.RequirementsVerificationTimeout
                )
            }
        }

        if (oldState is ScanState.VerifyingRequirements &&
            newState !is ScanState.VerifyingRequirements
        ) {
            // Withdraws the pending timeout so it does not reach a state that would throw on it.
            scheduler.cancel(scannerTag)
        }

        // The listener is added once on entering the scanning range and removed once on leaving
        // it. Moves inside the range, such as RequirementsDenied to InitializingScanner, keep one
        // registration.
        if (!isScanning(oldState) &&
            isScanning(newState)
        ) {
            readerSession.state.addListener(
                stateListener,
                scheduler
            )
        }

        if (isScanning(oldState) &&
            !isScanning(newState)
        ) {
            readerSession.state.removeListener(stateListener)
        }
    }

    class InvalidTransitionError(state: ScanState,
        action: ScanAction
    ) : AssertionError("Invalid action $action in state $state")
}
