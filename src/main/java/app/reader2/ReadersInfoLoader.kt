/*
 * Tracks the reader pairing flow as a state machine whose state lives in a MutableStateFlow.
 * Outside callers enqueue actions through dispatch, while reader store and analytics listeners
 * turn their events into actions applied directly. Each action goes through reduceByState to a
 * per-state reducer, which returns the next state or throws InvalidActionError. onStateChanged,
 * passed to the flow at creation, compares old and new states to attach or detach the two
 * listeners and to tell the store to forget a reader once one is chosen.
 */
package app.reader2

import app.platform.Logger2
import app.reader.ReaderStore
import app.reader2.ReadersInfoLoaderState.Action
import app.reader2.ReadersInfoLoaderState.CancelReason
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Bonding
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Connecting
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Final
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Pairing
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Ready
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Scanning
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Search
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Selected
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.Analytics as CardReaderAnalytics

class ReadersInfoLoader(
    private val scheduler: Scheduler,
    private val analytics: CardReaderAnalytics,
    private val readerStore: ReaderStore,
    initialState: ReadersInfoLoaderStateChange = ReadersInfoLoaderStateChange.Pairing
) : ReadersInfoLoaderState {

    /**
     * onStateChanged is handed to the flow here, so listener wiring follows every state update
     * rather than each action.
     */
    override val state = MutableStateFlow.create(initialState, ::onStateChanged)

    /**
     * External actions are not reduced at once but posted to the scheduler, the same scheduler the
     * listeners are registered with.
     */
    override fun dispatch(action: Action) {
        scheduler.post { applyAction(action) }
    }

    /**
     * Raised by a reducer when an action has no meaning in the current state, for example Connect
     * while in Search.
     */
    class InvalidActionError(state: ReadersInfoLoaderStateChange, action: Action) :
        AssertionError("Invalid action $action in state $state")

    /**
     * Paused and Loading both become Idle, Empty becomes Connected, and HasReaders carries its
     * reader list, so in Search a HasReaders update yields Selected with that list. Any other
     * store state is ignored.
     */
    private val readerStateObserver = object : StateListener<ReaderStore.State> {
        override fun onChanged(value: ReaderStore.State) {
            when (value) {
                is ReaderStore.State.NoUserProfile -> {
                    applyAction(Action.ReaderEvent.Unauthenticated)
                }
                is ReaderStore.State.Paused -> {
                    applyAction(Action.ReaderEvent.Idle)
                }
                is ReaderStore.State.Loading -> {
                    applyAction(Action.ReaderEvent.Idle)
                }
                is ReaderStore.State.Empty -> {
                    applyAction(Action.ReaderEvent.Connected)
                }
                is ReaderStore.State.HasReaders -> {
                    applyAction(Action.ReaderEvent.Scanned(value.readers))
                }
                else -> Unit
            }
        }
    }

    /**
     * Finished becomes a Ready event and Failed carries its denials as the error, which any
     * non-final state except Pairing turns into Ready(error).
     */
    private val bondStateObserver = object : StateListener<CardReaderAnalytics.Result> {
        override fun onChanged(value: CardReaderAnalytics.Result) {
            when (value) {
                is CardReaderAnalytics.Result.Finished -> {
                    applyAction(Action.ReaderEvent.Ready)
                }
                is CardReaderAnalytics.Result.Failed -> {
                    applyAction(Action.ReaderEvent.Failed(value.denials))
                }
            }
        }
    }

    /**
     * Each action is reduced against the value held inside update, and the transition is logged
     * with both states and the action.
     */
    private fun applyAction(action: Action) {
        state.update { current ->
            val newState = reduceByState(current, action)
            Logger2.LogTags.getLogger()
                .debug("State: $current -> $newState. Action: $action")
            return@update newState
        }
    }

    /**
     * Attaches the store and analytics listeners when the new state needs them
     * and detaches them when it no longer does.
     */
    internal fun onStateChanged(
        old: ReadersInfoLoaderStateChange,
        new: ReadersInfoLoaderStateChange) {
        // Only edges are acted on: moving between two reader-active states, such as Search to
        // Selected, neither re-adds nor removes the store listener.
        if (!old.isReaderActive && new.isReaderActive) {
            readerStore.state.addListener(readerStateObserver, scheduler)
        }
        if (old.isReaderActive && !new.isReaderActive) {
            readerStore.state.removeListener(readerStateObserver)
        }
        // Pairing to Connecting is the only step that attaches the analytics listener, and any
        // move to Final removes it.
        if (!old.isBondingActive && new.isBondingActive) {
            analytics.state.addListener(bondStateObserver, scheduler)
        }
        if (old.isBondingActive && !new.isBondingActive) {
            analytics.state.removeListener(bondStateObserver)
        }
        // When a reader is picked, the store is told to forget its key; for Selected to
        // Scanning("k1", readers), Forget("k1") is dispatched.
        if (old is Selected && new is Scanning) {
            readerStore.dispatch(ReaderStore.Action.Forget(new.key))
        }
    }

    /**
     * True only for Search, Bonding, Selected and Scanning, the states that react to store events.
     */
    private val ReadersInfoLoaderStateChange.isReaderActive: Boolean get() = when (this) {
        is Pairing,
        is Connecting,
        is Ready,
        is Final -> false
        is Search,
        is Bonding,
        is Selected,
        is Scanning -> true
    }

    /**
     * True for every state except Pairing and Final, so analytics results are heard from
     * Connecting until the flow ends.
     */
    private val ReadersInfoLoaderStateChange.isBondingActive: Boolean get() = when (this) {
        is Pairing,
        is Final -> false
        is Connecting,
        is Ready,
        is Search,
        is Bonding,
        is Selected,
        is Scanning -> true
    }

    private fun reduceByState(
        currentState: ReadersInfoLoaderStateChange, action: Action
    ): ReadersInfoLoaderStateChange {
        // Final returns itself for every action, so events arriving after a cancel are absorbed
        // rather than thrown.
        return when (currentState) {
            is Pairing -> reducePairingState(currentState, action)
            is Connecting -> reduceConnectingState(currentState, action)
            is Bonding -> reduceBondingState(currentState, action)
            is Final -> currentState
            is Scanning -> reduceScanningState(currentState, action)
            is Selected -> reduceSelectedState(currentState, action)
            is Search -> reduceSearchState(currentState, action)
            is Ready -> reduceReadyState(currentState, action)
        }
    }

    /**
     * Pairing only accepts Cancel or Connect; any other action throws.
     */
    private fun reducePairingState(
        currentState: Pairing, action: Action
    ) : ReadersInfoLoaderStateChange = when (action) {
        is Action.Cancel -> Final(CancelReason.Cancelled)
        is Action.Connect -> Connecting
        else -> throw InvalidActionError(currentState, action)
    }

    /**
     * Connecting waits for the analytics result: Ready moves to Search and Failed to Ready(error).
     * Store events throw here, but the store listener is not attached in this state.
     */
    private fun reduceConnectingState(
        currentState: Connecting, action: Action
    ) : ReadersInfoLoaderStateChange = when (action) {
        is Action.Cancel -> Final(CancelReason.Cancelled)
        is Action.ReaderEvent.Ready -> Search
        is Action.ReaderEvent.Failed -> Ready(action.error)
        is Action.ReaderEvent.Unauthenticated,
        is Action.ReaderEvent.Connected,
        is Action.ReaderEvent.Idle,
        is Action.ReaderEvent.Scanned,
        is Action.SelectReader,
        is Action.Connect -> throw InvalidActionError(currentState, action)
    }

    /**
     * Connected and Ready keep Bonding unchanged, while Idle falls back to Search.
     */
    private fun reduceBondingState(
        currentState: Bonding, action: Action
    ): ReadersInfoLoaderStateChange = when (action) {
        is Action.Cancel -> Final(CancelReason.Cancelled)
        is Action.ReaderEvent.Connected -> currentState
        is Action.ReaderEvent.Unauthenticated -> Final(CancelReason.NotAuthenticated)
        is Action.ReaderEvent.Idle -> Search
        is Action.ReaderEvent.Scanned -> Selected(action.readers)
        is Action.ReaderEvent.Ready -> currentState
        is Action.ReaderEvent.Failed -> Ready(action.error)
        is Action.SelectReader,
        is Action.Connect -> throw InvalidActionError(currentState, action)
    }

    /**
     * Same table as Bonding except that Connected moves to Bonding.
     */
    private fun reduceScanningState(
        currentState: Scanning, action: Action
    ): ReadersInfoLoaderStateChange = when (action) {
        is Action.Cancel -> Final(CancelReason.Cancelled)
        is Action.ReaderEvent.Connected -> Bonding
        is Action.ReaderEvent.Unauthenticated -> Final(CancelReason.NotAuthenticated)
        is Action.ReaderEvent.Idle -> Search
        is Action.ReaderEvent.Scanned -> Selected(action.readers)
        is Action.ReaderEvent.Ready -> currentState
        is Action.ReaderEvent.Failed -> Ready(action.error)
        is Action.SelectReader,
        is Action.Connect -> throw InvalidActionError(currentState, action)
    }

    /**
     * A selection is accepted only when its key is among the listed readers; SelectReader("x")
     * with readers keyed "a" and "b" leaves the state unchanged.
     */
    private fun reduceSelectedState(
        currentState: Selected, action: Action
    ) : ReadersInfoLoaderStateChange = when (action) {
        is Action.Cancel -> Final(CancelReason.Cancelled)
        is Action.SelectReader -> if (currentState.readers.any { it.key == action.key }) {
            Scanning(action.key, currentState.readers)
        } else {
            currentState
        }
        is Action.ReaderEvent.Connected -> Bonding
        is Action.ReaderEvent.Unauthenticated -> Final(CancelReason.NotAuthenticated)
        is Action.ReaderEvent.Idle -> Search
        is Action.ReaderEvent.Scanned -> Selected(action.readers)
        is Action.ReaderEvent.Ready -> currentState
        is Action.ReaderEvent.Failed -> Ready(action.error)
        is Action.Connect -> throw InvalidActionError(currentState, action)
    }

    /**
     * Idle and Ready leave Search as is, and the first Scanned update moves to Selected.
     */
    private fun reduceSearchState(
        currentState: Search, action: Action
    ) : ReadersInfoLoaderStateChange = when (action) {
        is Action.Cancel -> Final(CancelReason.Cancelled)
        is Action.ReaderEvent.Connected -> Bonding
        is Action.ReaderEvent.Unauthenticated -> Final(CancelReason.NotAuthenticated)
        is Action.ReaderEvent.Idle -> currentState
        is Action.ReaderEvent.Scanned -> Selected(action.readers)
        is Action.ReaderEvent.Ready -> currentState
        is Action.ReaderEvent.Failed -> Ready(action.error)
        is Action.SelectReader,
        is Action.Connect -> throw InvalidActionError(currentState, action)
    }

    /**
     * Ready accepts only analytics results and Cancel: Ready restarts the search, and a further
     * Failed replaces the stored error.
     */
    private fun reduceReadyState(
        currentState: Ready, action: Action
    ): ReadersInfoLoaderStateChange = when (action) {
        is Action.Cancel -> Final(CancelReason.Cancelled)
        is Action.ReaderEvent.Ready -> Search
        is Action.ReaderEvent.Failed -> Ready(action.error)
        is Action.ReaderEvent.Unauthenticated,
        is Action.ReaderEvent.Connected,
        is Action.ReaderEvent.Idle,
        is Action.ReaderEvent.Scanned,
        is Action.SelectReader,
        is Action.Connect -> throw InvalidActionError(currentState, action)
    }
}
