/*
 * Keeps a reader state machine in which reduce maps the current state and an action to the next
 * state, and mutate runs the side effects of each transition. Actions enter through dispatch or
 * push, and also through observers on the account flow and on each reader entry's state. dispatch
 * posts every action onto dispatchQueue, where the flow's update applies reduce. mutate compares
 * the previous and next state. It registers or unregisters readers, attaches or detaches
 * readerObserver, notifies listeners2, stops entries that were dropped and then emits to sink. On
 * entering Loading it posts a RestoreReaders action built from the registry, so that restore is
 * reduced later as a separate action.
 */
package app.reader

import app.auth3.Account
import app.payment.PaymentSession
import app.payment2.PaymentPresenter
import app.platform.Logger2
import app.reader2.ScannerFactory
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.storage2.ReaderTable
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.ReaderListener
import card.reader.StateMachine
import gateway.GatewayClient
import readers.ReaderSummary

/**
 * scannerFactoryProvider receives this store, and the account listener is attached in init, so
 * profile changes are dispatched from construction onward.
 */
class ReaderStateStore(
    private val listeners2: List<ReaderListener>,
    private val scope: PaymentSession,
    private val sink: ReaderStateSink,
    private val dispatcher: PaymentPresenter,
    private val readerRegistry: ReaderTable,
    private val readerFactory: (String, Device) -> StateMachine,
    private val connectionFactory: GatewayClient<String, Device, StateMachine, ReaderEntry>,
    scannerFactoryProvider: (ReaderStore) -> ScannerFactory,
    accountFlow: StateFlow<Account?>,
    private val dispatchQueue: Scheduler,
) : ReaderStore {

    /**
     * The flow starts at Initial and is given mutate as its callback, which takes the previous and
     * the next state.
     */
    private val listeners: MutableStateFlow<ReaderStore.State> = MutableStateFlow.create(
        ReaderStore.State.Initial,
        ::mutate
    )
    /**
     * The provider gets this store while construction is still running; fields declared below,
     * including both observers, are not yet assigned when it runs.
     */
    private val effects: ScannerFactory = scannerFactoryProvider.invoke(this)

    /**
     * One shared listener instance is attached to every reader entry's state, so removeListener
     * with it detaches from exactly that entry; each summary change becomes a ReaderStateChanged
     * action.
     */
    private val readerObserver = object : StateListener<ReaderSummary> {
        override fun onChanged(value: ReaderSummary) {
            dispatch(ReaderStore.Action.ReaderStateChanged(value))
        }
    }

    /**
     * A null account is passed through as ProfileStateChanged(null), which the reducers treat as
     * signing out.
     */
    private val eventObserver = object : StateListener<Account?> {
        override fun onChanged(value: Account?) {
            dispatch(ReaderStore.Action.ProfileStateChanged(value))
        }
    }

    init {
        // The listener is given dispatchQueue, the same scheduler that dispatch posts onto.
        accountFlow.addListener(eventObserver, dispatchQueue)
    }

    override val readerRepo: PaymentSession
        get() = scope

    override val preferences: PaymentPresenter
        get() = dispatcher

    override val syncController: ScannerFactory
        get() = effects

    override val state: MutableStateFlow<ReaderStore.State>
        get() = listeners

    /**
     * Behaves the same as dispatch: the action is only posted, so the state has not changed when
     * this returns.
     */
    fun push(event: ReaderStore.Action) {
        dispatch(event)
    }

    /**
     * Reduction is deferred to dispatchQueue. Actions dispatched from inside mutate, such as
     * RestoreReaders, are therefore reduced after the current update finishes, not nested inside
     * it.
     */
    override fun dispatch(action: ReaderStore.Action) {
        dispatchQueue.post {
            listeners.update { previous ->
                val newState = reduce(
                    previous,
                    action
                )
                // Logs every reduced action, including those that leave the state unchanged.
                Logger2.readers.log("State: $previous -> $newState Action: $action")
                newState
            }
        }
    }

    /**
     * Diffs the two lists by key only; for example, prev keys {A, B} and next {B, C} remove A and
     * add C, while B is left alone even if its summary changed.
     */
    private fun applyReaderChanges(
        prev: List<ReaderSummary>,
        next: List<ReaderSummary>,
        previous: Map<String, ReaderEntry>,
        current: Map<String, ReaderEntry>
    ) {
        val removedReaders = prev.filterNot { previousReader -> next.any { previousReader.key == it.key } }
        val newReaders = next.filterNot { newReader -> prev.any { newReader.key == it.key } }
        removedReaders.forEach { disconnectedReader ->
            readerRegistry.remove(disconnectedReader.key)
            listeners2.forEach { it.onError(disconnectedReader.key) }
            // Every removed key must have an entry in the previous map, so readers and
            // readersByName have to be kept in step; a missing entry throws AssertionError.
            val connectedReader = previous[disconnectedReader.key] ?: throw AssertionError()
            // The observer is detached before the entry is told to Stop.
            connectedReader.state.removeListener(readerObserver)
            connectedReader.send(ReaderEntry.Event.Stop)
        }
        newReaders.forEach { connectingReader ->
            readerRegistry.put(connectingReader.key, connectingReader.device)
            // A new reader with no entry in current is still written to the registry, but it gets
            // no observer and no onEvent call.
            val entry = current[connectingReader.key]
            if (entry != null) {
                entry.state.addListener(readerObserver, dispatchQueue)
                listeners2.forEach { it.onEvent(connectingReader.key, connectingReader.device.model, entry.stateMachine) }
            }
        }
    }

    /**
     * Unlike applyReaderChanges, this leaves readerRegistry untouched, so the stopped readers stay
     * stored and a later restore through getAll can bring them back.
     */
    private fun removeReaders(allReadersAreRemoved: List<ReaderSummary>, readersByName: Map<String, ReaderEntry>) {
        allReadersAreRemoved.forEach { disconnectedReader ->
            val connectedReader = readersByName[disconnectedReader.key] ?: throw AssertionError()
            listeners2.forEach { it.onError(disconnectedReader.key) }
            connectedReader.state.removeListener(readerObserver)
            connectedReader.send(ReaderEntry.Event.Stop)
        }
    }

    /**
     * Initial, Paused and NoUserProfile ignore actions they do not handle. Loading, Empty and
     * HasReaders throw InvalidTransitionException for any action they do not list.
     */
    fun reduce(state: ReaderStore.State, event: ReaderStore.Action): ReaderStore.State = when (state) {
        is ReaderStore.State.Initial -> reduceFromStopped(state, event)
        is ReaderStore.State.Paused -> reduceFromError(state, event)
        is ReaderStore.State.NoUserProfile -> reduceFromEmpty(state, event)
        is ReaderStore.State.Loading -> reduceFromFound(state, event)
        is ReaderStore.State.Empty -> reduceFromPending(state, event)
        is ReaderStore.State.HasReaders -> reduceFromActive(state, event)
    }

    /**
     * Start moves to NoUserProfile whatever account is known. A non-null profile moves to Paused,
     * and a null profile keeps Initial.
     */
    private fun reduceFromStopped(state: ReaderStore.State.Initial, event: ReaderStore.Action): ReaderStore.State {
        var newState: ReaderStore.State = state
        when (event) {
            is ReaderStore.Action.Start -> newState = ReaderStore.State.NoUserProfile
            is ReaderStore.Action.ProfileStateChanged -> {
                event.profile?.let { profile ->
                    newState = ReaderStore.State.Paused(profile)
                }
            }
            else -> Unit
        }
        return newState
    }

    /**
     * Start resumes into Loading with the kept profile, which makes mutate post a restore. A null
     * profile falls back to Initial.
     */
    private fun reduceFromError(state: ReaderStore.State.Paused, event: ReaderStore.Action): ReaderStore.State {
        var newState: ReaderStore.State = state
        when (event) {
            is ReaderStore.Action.Start -> newState = ReaderStore.State.Loading(state.profile)
            is ReaderStore.Action.ProfileStateChanged -> {
                val pendingProfile = event.profile
                newState = pendingProfile?.let { profile ->
                    ReaderStore.State.Paused(profile)
                } ?: ReaderStore.State.Initial
            }
            else -> Unit
        }
        return newState
    }

    /**
     * A profile arriving here goes straight to Loading, and mutate then posts the restore; a null
     * profile is ignored.
     */
    private fun reduceFromEmpty(state: ReaderStore.State.NoUserProfile, event: ReaderStore.Action): ReaderStore.State {
        var newState: ReaderStore.State = state
        when (event) {
            is ReaderStore.Action.Stop -> newState = ReaderStore.State.Initial
            is ReaderStore.Action.ProfileStateChanged -> event.profile?.let { profile ->
                newState = ReaderStore.State.Loading(profile)
            }
            else -> Unit
        }
        return newState
    }

    private fun reduceFromFound(
        state: ReaderStore.State.Loading,
        event: ReaderStore.Action
    ): ReaderStore.State {
        // Save, Forget, Start and ReaderStateChanged all throw while Loading, so nothing may add
        // readers before the restore is reduced.
        var newState: ReaderStore.State = state
        when (event) {
            is ReaderStore.Action.RestoreReaders -> {
                // A restore requested for an older account, differing in organization, is
                // ignored and the state stays Loading.
                if (isSameReader(event.profile, state.profile)) {
                    // Only restore readers that support one of the profile's regions
                    val requestedRegions = state.profile.transactionConfig.supportedReaders
                    // A stored device is kept only if its model matches at least one entry of
                    // supportedReaders; with two listed entries, a model matching neither is
                    // dropped.
                    val readers = event.readers.filter { (_, connectingReader) ->
                        requestedRegions.any { region ->
                            connectingReader.model.matchesAppId(region)
                        }
                    }
                    newState = if (readers.isEmpty()) {
                        ReaderStore.State.Empty(state.profile)
                    } else {
                        // An entry is built for each kept reader: readerFactory makes the state
                        // machine, and connectionFactory wraps it. Their observers are attached
                        // afterwards, when mutate handles the move into HasReaders.
                        val summaries = readers.map { (key, connectingReader) -> ReaderSummary.Found(key, connectingReader) }
                        ReaderStore.State.HasReaders(
                            state.profile,
                            summaries,
                            summaries.associate { summary ->
                                summary.key to connectionFactory(
                                    summary.key,
                                    summary.device,
                                    readerFactory.invoke(summary.key, summary.device)
                                )
                            },
                        )
                    }
                }
            }
            is ReaderStore.Action.Stop -> newState = ReaderStore.State.Paused(state.profile)
            is ReaderStore.Action.ProfileStateChanged -> newState = event.profile?.let { pendingProfile ->
                val isFromSameUser = isSameReader(pendingProfile, state.profile)
                // Keeping the same instance avoids a second restore; a different organization
                // starts a fresh Loading, which restores again from the registry.
                if (isFromSameUser) {
                    state
                } else {
                    // A different organization yields a new Loading instance, so mutate's
                    // same-organization assertion passes and a fresh restore is posted.
                    ReaderStore.State.Loading(pendingProfile)
                }
            } ?: ReaderStore.State.NoUserProfile
            else -> throw InvalidTransitionException(state, event)
        }
        return newState
    }

    /**
     * In Empty a changed profile from the same account stays Empty without restoring readers;
     * another account starts a fresh Loading.
     */
    private fun reduceFromPending(state: ReaderStore.State.Empty, event: ReaderStore.Action): ReaderStore.State {
        var newState: ReaderStore.State = state
        when (event) {
            is ReaderStore.Action.Stop -> newState = ReaderStore.State.Paused(state.profile)
            is ReaderStore.Action.ProfileStateChanged -> newState = event.profile?.let { pendingProfile ->
                if (isSameReader(pendingProfile, state.profile)) {
                    ReaderStore.State.Empty(pendingProfile)
                } else {
                    ReaderStore.State.Loading(pendingProfile)
                }
            } ?: ReaderStore.State.NoUserProfile
            is ReaderStore.Action.Start -> Unit
            is ReaderStore.Action.Save -> {
                val summary = ReaderSummary.Found(event.key, event.data)
                newState = ReaderStore.State.HasReaders(
                    state.profile,
                    listOf(summary),
                    mapOf(event.key to connectionFactory(summary.key, summary.device, event.session)),
                )
            }
            is ReaderStore.Action.ReaderStateChanged -> Unit
            else -> throw InvalidTransitionException(state, event)
        }
        return newState
    }

    private fun reduceFromActive(
        state: ReaderStore.State.HasReaders,
        event: ReaderStore.Action
    ): ReaderStore.State {
        var newState: ReaderStore.State = state
        when (event) {
            is ReaderStore.Action.ReaderStateChanged -> {
                // withoutReader replaces the summary with the same key. For example, with readers
                // [A, B], a removed A whose model is not DatecsTouchV1 leaves readers [B] and
                // drops A from the map, while a removed DatecsTouchV1 A keeps its entry with the
                // new summary.
                var readers = withoutReader(state.readers, event.readerState)
                var readersByName = state.readersByName
                val readerState = event.readerState
                if (readerState is ReaderSummary.Found && readerState.isRemoved && readerState.device.model != DatecsVersion.DatecsTouchV1) {
                    readersByName = state.readersByName.filterKeys { it != readerState.key }
                    readers = state.readers.filter { it.key != readerState.key }
                }
                // Emptiness is judged by the entry map, not by the summary list.
                newState = if (readersByName.isEmpty()) {
                    ReaderStore.State.Empty(state.profile)
                } else {
                    ReaderStore.State.HasReaders(
                        state.profile,
                        readers,
                        readersByName,
                    )
                }
            }
            is ReaderStore.Action.Save -> {
                // A Save for a key that already has an entry is ignored, and the state instance
                // stays the same.
                if (!state.readersByName.containsKey(event.key)) {
                    val summary = ReaderSummary.Found(event.key, event.data)
                    newState = ReaderStore.State.HasReaders(
                        state.profile,
                        state.readers + summary,
                        state.readersByName + (
                            summary.key to connectionFactory(summary.key, summary.device, event.session)
                        ),
                    )
                }
            }
            is ReaderStore.Action.Forget -> {
                // Forget does nothing for an unknown key or a DatecsTouchV1 reader. Otherwise,
                // removing the last reader leads to Empty, and mutate then also deletes it from
                // the registry.
                val summary = state.readers.find { it.key == event.key }
                if (summary != null && summary.device.model != DatecsVersion.DatecsTouchV1) {
                    val readersByName = state.readersByName.filterKeys { it != event.key }
                    val readers = state.readers.filter { it.key != event.key }
                    newState = if (readersByName.isEmpty()) {
                        ReaderStore.State.Empty(state.profile)
                    } else {
                        ReaderStore.State.HasReaders(
                            state.profile,
                            readers,
                            readersByName,
                        )
                    }
                }
            }
            is ReaderStore.Action.ProfileStateChanged -> newState = event.profile?.let { refreshedProfile ->
                if (refreshedProfile.userInfo.merchant.organizationUUID == state.profile.userInfo.merchant.organizationUUID) {
                    ReaderStore.State.HasReaders(
                        refreshedProfile,
                        state.readers,
                        state.readersByName,
                    )
                } else {
                    ReaderStore.State.Loading(refreshedProfile)
                }
            } ?: ReaderStore.State.NoUserProfile
            is ReaderStore.Action.Stop -> {
                newState = ReaderStore.State.Paused(state.profile)
            }
            is ReaderStore.Action.Start -> Unit
            else -> throw InvalidTransitionException(state, event)
        }
        return newState
    }

    /**
     * Two accounts count as the same here when their organization ids match.
     */
    private fun isSameReader(pendingProfile: Account, profile: Account): Boolean {
        return pendingProfile.userInfo.merchant.organizationUUID == profile.userInfo.merchant.organizationUUID
    }

    // Replaces the reader with the same key by the new summary, or drops it when it was removed and isn't locked
    private fun withoutReader(
        others: List<ReaderSummary>,
        signal: ReaderSummary
    ): List<ReaderSummary> {
        val existing = others.filterNot { current ->
            current.key == signal.key
        }
        // When true, the incoming summary is left out, so the result holds only the other readers.
        val shouldKeepPhoneReaders =
            signal is ReaderSummary.Found
                    && signal.isRemoved
                    && signal.device.model != DatecsVersion.DatecsTouchV1
        return if (shouldKeepPhoneReaders) {
            existing
        } else {
            existing + signal
        }
    }

    /**
     * Runs the side effects for one transition and emits the next state to sink only after they
     * have finished.
     */
    internal fun mutate(
        previous: ReaderStore.State,
        next: ReaderStore.State,
    ) {
        when (next) {
            is ReaderStore.State.Loading -> {
                // The Loading reducer keeps its own instance when the profile is from the same
                // organization, so only a different organization should build a new Loading here.
                if (previous is ReaderStore.State.Loading && isSameReader(next.profile, previous.profile)) {
                    throw AssertionError("Transition should never happen")
                }
                // Old entries are stopped but left in the registry, so the restore posted below
                // can recreate them.
                if (previous is ReaderStore.State.HasReaders) {
                    removeReaders(previous.readers, previous.readersByName)
                }
                // The restore is posted, not reduced inline. When it arrives, reduceFromFound
                // ignores it unless its profile's organization matches the Loading profile current
                // at that moment.
                dispatch(ReaderStore.Action.RestoreReaders(readerRegistry.getAll(), next.profile))
            }
            is ReaderStore.State.HasReaders -> {
                when (previous) {
                    is ReaderStore.State.HasReaders -> {
                        applyReaderChanges(
                            previous.readers,
                            next.readers,
                            previous.readersByName,
                            next.readersByName
                        )
                    }
                    is ReaderStore.State.Empty -> {
                        // Coming from Empty or Loading, every reader in next counts as new and is
                        // registered and observed.
                        applyReaderChanges(emptyList(), next.readers, emptyMap(), next.readersByName)
                    }
                    is ReaderStore.State.Loading -> {
                        applyReaderChanges(emptyList(), next.readers, emptyMap(), next.readersByName)
                    }
                    else -> Unit
                }
            }
            is ReaderStore.State.Empty -> {
                when (previous) {
                    is ReaderStore.State.HasReaders -> {
                        // Moving to Empty removes every previous reader from the registry too,
                        // unlike the exit to Initial, NoUserProfile or Paused below.
                        applyReaderChanges(previous.readers, emptyList(), previous.readersByName, emptyMap())
                    }
                    else -> Unit
                }
            }
            is ReaderStore.State.Initial,
            ReaderStore.State.NoUserProfile,
            is ReaderStore.State.Paused -> {
                // These exits stop the entries but keep the registry contents for a later restore.
                when (previous) {
                    is ReaderStore.State.HasReaders -> {
                        removeReaders(previous.readers, previous.readersByName)
                    }
                    else -> Unit
                }
            }
        }
        // The sink sees the state only after registry changes, observer changes and listener calls
        // have been made.
        sink.emit(next)
    }

}

/**
 * Takes each state the reader store settles in, after its side effects have run.
 */
fun interface ReaderStateSink {
    /**
     * mutate calls this once for each transition it handles, as its last step.
     */
    fun emit(state: ReaderStore.State)
}
