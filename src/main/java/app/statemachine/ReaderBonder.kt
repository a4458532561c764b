/*
 * Runs the pairing of one card reader as a finite state machine: events from the reader session
 * and from the caller become BondingAction values, which dispatch feeds through transition to get
 * the next BondingState. Each state change goes to mutate, which compares old and new state to
 * send the matching command over the session, check keys and nonces with pairingCrypto, store the
 * shared key and, at the end, save the reader through transport. States that hold a session share
 * it from one step to the next; leaving them drops the session listener and, on failure, cancels
 * the session. Every internal state also maps to a simpler public state that callers observe.
 */
package app.statemachine

import app.platform.Logger2
import app.reader.CancelCommand
import app.reader.ConnectCommand
import app.reader.ErrorCode
import app.reader.ReaderStore
import app.reader2.BonderState
import app.reader2.BonderState.BondFailure
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import app.storage2.KeyStoreProvider
import card.reader.Device
import card.reader.ScreenState
import card.reader.StateMachine
import statemachine.PairingCrypto

/**
 * ## Reader pairing state machine
 *
 * On the top level, pairing process consists of four steps:
 * 1. Connecting
 * 2. Negotiating and comparing public keys
 * 3. Confirming matching display on reader and phone
 * 4. Settings encryption and getting reader info
 *
 */
class ReaderBonder(
    private val transport: ReaderStore,
    private val keyStore: KeyStoreProvider,
    private val mainThread: Scheduler,
    private val readerId: String,
    private val sessionFactory: () -> StateMachine,
    initialState: BondingState = BondingState.InitialState,
) : BonderState {

    /**
     * Created once per bonder, so the public key, nonces, check value and shared key used across
     * all pairing steps come from the same crypto object.
     */
    private val pairingCrypto: PairingCrypto = keyStore.createStore()
    /**
     * Holds the internal pairing state; mutate is handed to the flow so each transition's old and
     * new state reach it, where all side effects are run.
     */
    private val internalState: MutableStateFlow<BondingState> = MutableStateFlow.create(initialState, this::mutate)
    /**
     * Coarse state for callers, starting at Idle and rewritten from the internal state at the end
     * of each mutate call.
     */
    private val publicState: MutableStateFlow<BonderState.BonderStateChange> =
        MutableStateFlow.create(BonderState.BonderStateChange.Idle)

    /**
     * Callers see only the public flow, never the internal BondingState.
     */
    override val state get() = publicState

    /**
     * Translates reader screen states into internal actions; it is attached when Connecting is
     * entered and detached when a session-holding state is left.
     */
    private val stateListener: StateListener<ScreenState> = object : StateListener<ScreenState> {
        override fun onChanged(state: ScreenState) {
            // Covers ScreenState subtypes only; any of the generic ones (error, cancelled,
            // loading, success) counts as a lost connection, and a closed screen counts as invalid
            // hardware.
            when (state) {
                is ReaderState.BaseState.Unauthorized ->
                    dispatch(BondingAction.ConnectedAction)

                // From device
                is ReaderState.BaseState.PairingStarted ->
                    dispatch(BondingAction.PairingStartedAction(state.pairingAuthCode ?: ByteArray(0)))
                is ReaderState.BaseState.ConfirmShared ->
                    dispatch(BondingAction.ConfirmSharedAction(state.nonces))
                is ReaderState.BaseState.NonceShared ->
                    dispatch(BondingAction.NonceSharedAction(state.nonces))
                is ReaderState.BaseState.DisplayingCheckValue ->
                    dispatch(BondingAction.DisplayingCheckValueAction(this@ReaderBonder.pairingCrypto.displayCode))
                is ReaderState.BaseState.CheckValueConfirmed ->
                    dispatch(BondingAction.CheckValueConfirmedAction)
                is ReaderState.BaseState.CheckValueRejected ->
                    dispatch(BondingAction.CheckValueRejectedAction)
                is ReaderState.BaseState.CheckValueTimeout ->
                    dispatch(BondingAction.CheckValueTimeoutAction)
                is ReaderState.BaseState.PairingFinished ->
                    dispatch(BondingAction.PairingFinishedAction)
                is ReaderState.BaseState.Unknown ->
                    dispatch(BondingAction.ReaderUnknownAction)
                is ReaderState.BaseState.NotConfigured ->
                    dispatch(BondingAction.ReaderInfoAction(state.config))

                is ScreenState.ErrorState,
                is ScreenState.CancelledState,
                is ScreenState.LoadingState,
                is ScreenState.SuccessState -> dispatch(BondingAction.ConnectionLostAction)
                is ScreenState.ClosedState -> dispatch(BondingAction.InvalidHardwareAction)
            }
        }
    }

    /**
     * Actions from the caller are wrapped and posted to the main-thread scheduler, so their
     * transitions run there whatever thread calls this; only Start, Cancelled and Confirm are
     * handled, in the states that accept them.
     */
    override fun onAction(action: BonderState.BondingAction) {
        postAction(BondingAction.ReaderActionWrapper(action))
    }

    /**
     * Runs synchronously: computes the next state from the current one and the action, logging the
     * pair; an action the current state does not accept throws InvalidTransitionException from
     * inside the update.
     */
    fun dispatch(action: BondingAction) {
        internalState.update { state ->
            transition(state, action).also {
                Logger2.readerBonder.debug(
                    "State: $state -> $it. Action: $action"
                )
            }
        }
    }

    /**
     * Defers dispatch to the scheduler, so an action raised inside mutate runs as a separate,
     * later transition instead of inside the one now being applied.
     */
    private fun postAction(action: BondingAction) {
        mainThread.post { dispatch(action) }
    }

    /**
     * Each block below fires only on entry into a state type, when the old state was not of that
     * type and the new one is; keepDone and keepFailed return the same state, so repeated actions
     * in Done or Failed send nothing again.
     */
    private fun mutate(oldState: BondingState, newState: BondingState) {

        // First check if we need to enter "connecting" state.
        if (oldState !is BondingState.ConnectingState && newState is BondingState.ConnectingState) {
            // The listener is bound before ConnectCommand is sent, so the reader's answer to the
            // connect request is not missed.
            newState.session.state.addListener(stateListener, mainThread)
            newState.session.accept(ConnectCommand)
        }

        // Build pairing request and send it.
        if (oldState !is BondingState.StartingPairingState && newState is BondingState.StartingPairingState) {
            // Entered on ConnectedAction; opens the key exchange by sending this side's public
            // key.
            newState.session.accept(PublicKeyMessage(pairingCrypto.publicKey))
        }

        // Validate negotiated key and send key verification.
        if (oldState !is BondingState.SharingConfirmState && newState is BondingState.SharingConfirmState) {
            // The bytes carried in from PairingStartedAction are checked as the reader's public
            // key. On failure, for example, ErrorAction(InvalidPublicKey) is posted, the next run
            // turns SharingConfirm into Failed, and the session is cancelled below.
            if (pairingCrypto.verifyPublicKey(newState.nonce)) {
                newState.session.accept(ConfirmationMessage(pairingCrypto.confirmationCode))
            } else {
                postAction(BondingAction.ErrorAction(BondFailure.InvalidPublicKey))
            }
        }

        // Send nonce.
        if (oldState !is BondingState.SharingNonceState && newState is BondingState.SharingNonceState) {
            // The peer nonce must be set before the local nonce is sent, since the later check
            // value and shared key depend on both.
            pairingCrypto.setPeerNonce(newState.nonce)
            newState.session.accept(NonceMessage(pairingCrypto.nonce))
        }

        // Get check value.
        if (oldState !is BondingState.StartingCodeComparisonState && newState is BondingState.StartingCodeComparisonState) {
            // A failed check posts InvalidNonce, which StartingCodeComparison turns into Failed;
            // on success NonceRequest asks the reader to move on to showing the code.
            if (pairingCrypto.verifyNonce(newState.nonce)) {
                newState.session.accept(NonceRequest)
            } else {
                postAction(BondingAction.ErrorAction(BondFailure.InvalidNonce))
            }
        }

        if (oldState !is BondingState.FinalizingState && newState is BondingState.FinalizingState) {
            // Reached only after the reader reports CheckValueConfirmed, so the check value is
            // sent as accepted.
            newState.session.accept(CheckValueMessage(true, pairingCrypto.checkValue))
        }

        if (oldState !is BondingState.SetEncryptionState && newState is BondingState.SetEncryptionState) {
            // The shared key is stored under readerId first, then a cipher is requested by the
            // same id; a null cipher posts NoEncryption, which SetEncryption maps to Failed.
            keyStore.storeKey(readerId, pairingCrypto.sharedKey)
            val cipher = keyStore.createCipher(readerId)
            if (cipher != null) {
                newState.session.accept(EncryptionKeyMessage(cipher))
            } else {
                postAction(BondingAction.ErrorAction(BondFailure.NoEncryption))
            }
        }

        if (oldState !is BondingState.FetchingInfoState && newState is BondingState.FetchingInfoState) {
            // Entered on ReaderUnknownAction; the reader's NotConfigured reply carries the config
            // that becomes the Device in Done.
            newState.session.accept(ErrorCode)
        }

        // Finish pairing.
        if (oldState !is BondingState.DoneState && newState is BondingState.DoneState) {
            // Hands the id, device info and the still-open session to the reader store; the
            // session is not cancelled here because Done is not Failed.
            transport.dispatch(ReaderStore.Action.Save(newState.readerId, newState.readerInfo, newState.session))
        }

        // If we're transitioning away from a state with a session, and it's not a "done" state, make
        // sure that we abort the now-abandoned session.
        if (oldState is SessionHolder && newState !is SessionHolder) {
            // Both Done and Failed hold no SessionHolder, so either exit stops listening, which
            // keeps later reader events from reaching dispatch.
            oldState.session.state.removeListener(stateListener)
            // Only a failure cancels the session; on Done it stays open for the store that was
            // just given it.
            if (newState is BondingState.FailedState) {
                oldState.session.accept(CancelCommand)
            }
        }

        // Propagate internal state into public state updates.
        publicState.update { newState.toUiState() }
    }

    /**
     * Returns the new [BondingState] for the give initial [state] + [action] combination.
     */
    private fun transition(state: BondingState, action: BondingAction): BondingState {
        // Exhaustive over the sealed BondingState; every handler either returns a next state or
        // throws for an action it does not accept.
        return when (state) {
            is BondingState.InitialState -> state.transitionInitial(action)
            is BondingState.ConnectingState -> state.transitionConnecting(action)
            is BondingState.StartingPairingState -> state.transitionStartingPairing(action)
            is BondingState.SharingConfirmState -> state.transitionSharingConfirm(action)
            is BondingState.SharingNonceState -> state.transitionSharingNonce(action)
            is BondingState.StartingCodeComparisonState -> state.transitionStartingCodeComparison(action)
            is BondingState.ConfirmCodeState -> state.transitionConfirmCode(action)
            is BondingState.ConfirmCodeOnReaderState -> state.transitionConfirmCodeOnReader(action)
            is BondingState.FinalizingState -> state.transitionFinalizing(action)
            is BondingState.SetEncryptionState -> state.transitionSetEncryption(action)
            is BondingState.FetchingInfoState -> state.transitionFetchingInfo(action)
            is BondingState.FailedState -> state.keepFailed(action)
            is BondingState.DoneState -> state.keepDone(action)
        }
    }

    /**
     * Only caller actions are valid before a session exists; reader-side actions here mean the
     * ordering was broken and throw.
     */
    private fun BondingState.InitialState.transitionInitial(action: BondingAction): BondingState {
        if (action !is BondingAction.ReaderActionWrapper) throw InvalidTransitionException(this, action)

        // Start asks sessionFactory for a new session; since Initial is left right away, the
        // factory is called once per bonder along this path.
        return when (action.action) {
            is BonderState.BondingAction.Start -> BondingState.ConnectingState(sessionFactory())
            is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
            else -> throw InvalidTransitionException(this, action)
        }
    }

    /**
     * Cancelled, ConnectedAction, ConnectionLost and InvalidHardware are the only accepted actions
     * while connecting; any other throws.
     */
    private fun BondingState.ConnectingState.transitionConnecting(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            // The same session object is passed to each following state until Done or Failed.
            BondingAction.ConnectedAction -> BondingState.StartingPairingState(session)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * The phone user sees the code here; Confirm moves to waiting on the reader while keeping the
     * same code for display.
     */
    private fun BondingState.ConfirmCodeState.transitionConfirmCode(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                is BonderState.BondingAction.Confirm -> BondingState.ConfirmCodeOnReaderState(code, session)
                else -> throw InvalidTransitionException(this, action)
            }
            // The reader can still reject or time out before the phone user confirms.
            BondingAction.CheckValueRejectedAction -> BondingState.FailedState(BondFailure.CodeRejected)
            BondingAction.CheckValueTimeoutAction -> BondingState.FailedState(BondFailure.ConfirmCodeTimeout)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * Waiting for the reader's own confirmation of the matching code.
     */
    private fun BondingState.ConfirmCodeOnReaderState.transitionConfirmCodeOnReader(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            // Only the reader's confirmation leads on to Finalizing, where the accepted check
            // value is sent.
            BondingAction.CheckValueConfirmedAction -> BondingState.FinalizingState(session)
            BondingAction.CheckValueRejectedAction -> BondingState.FailedState(BondFailure.CodeRejected)
            BondingAction.CheckValueTimeoutAction -> BondingState.FailedState(BondFailure.ConfirmCodeTimeout)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * Waits for the reader's PairingStarted; the ErrorAction branch takes errors posted by mutate.
     */
    private fun BondingState.StartingPairingState.transitionStartingPairing(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            is BondingAction.PairingStartedAction -> BondingState.SharingConfirmState(action.nonce, session)
            is BondingAction.ErrorAction -> BondingState.FailedState(action.error)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * ConfirmSharedAction moves on with the reader's nonce; a posted InvalidPublicKey error
     * arrives here as ErrorAction.
     */
    private fun BondingState.SharingConfirmState.transitionSharingConfirm(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            is BondingAction.ConfirmSharedAction -> BondingState.SharingNonceState(action.nonce, session)
            is BondingAction.ErrorAction -> BondingState.FailedState(action.error)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * NonceSharedAction carries the bytes that StartingCodeComparison then checks with
     * verifyNonce.
     */
    private fun BondingState.SharingNonceState.transitionSharingNonce(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            is BondingAction.NonceSharedAction -> BondingState.StartingCodeComparisonState(action.nonce, session)
            is BondingAction.ErrorAction -> BondingState.FailedState(action.error)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * The code in DisplayingCheckValueAction comes from pairingCrypto.displayCode, not from the
     * reader state.
     */
    private fun BondingState.StartingCodeComparisonState.transitionStartingCodeComparison(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            is BondingAction.DisplayingCheckValueAction -> BondingState.ConfirmCodeState(action.code, session)
            is BondingAction.ErrorAction -> BondingState.FailedState(action.error)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * Moves to key setup once the reader reports PairingFinished; ErrorAction is not in the
     * accepted list here.
     */
    private fun BondingState.FinalizingState.transitionFinalizing(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            is BondingAction.PairingFinishedAction -> BondingState.SetEncryptionState(session)
            BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * A ReaderInfoAction carries the device info that completes pairing together with readerId and
     * the session.
     */
    private fun BondingState.FetchingInfoState.transitionFetchingInfo(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            is BondingAction.ReaderInfoAction -> BondingState.DoneState(readerId, session, action.readerInfo)
            is BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            is BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    /**
     * ReaderUnknownAction moves on to fetching reader info; a posted NoEncryption arrives as
     * ErrorAction.
     */
    private fun BondingState.SetEncryptionState.transitionSetEncryption(action: BondingAction): BondingState =
        when (action) {
            is BondingAction.ReaderActionWrapper -> when (action.action) {
                is BonderState.BondingAction.Cancelled -> BondingState.FailedState(BondFailure.Cancelled)
                else -> throw InvalidTransitionException(this, action)
            }
            is BondingAction.ReaderUnknownAction -> BondingState.FetchingInfoState(session)
            is BondingAction.ErrorAction -> BondingState.FailedState(action.error)
            is BondingAction.ConnectionLostAction -> BondingState.FailedState(BondFailure.TransportError)
            is BondingAction.InvalidHardwareAction -> BondingState.FailedState(BondFailure.InvalidHardware)
            else -> throw InvalidTransitionException(this, action)
        }

    // A "done" pairing state stays done, you must make a new pairing to hit these states.
    private fun BondingState.DoneState.keepDone(action: BondingAction): BondingState = this

    // A "failed" pairing state stays failed, you must make a new pairing attempt to hit these states.
    private fun BondingState.FailedState.keepFailed(action: BondingAction): BondingState = this

    /**
     * Groups the key exchange steps as InProgress and the steps after code confirmation as
     * Working; only the two code states expose the code.
     */
    private fun BondingState.toUiState(): BonderState.BonderStateChange =
        when (this) {
            is BondingState.InitialState -> BonderState.BonderStateChange.Idle
            is BondingState.ConfirmCodeState -> BonderState.BonderStateChange.ConfirmCode(code)
            is BondingState.ConfirmCodeOnReaderState -> BonderState.BonderStateChange.ConfirmCodeOnReader(code)

            is BondingState.ConnectingState,
            is BondingState.StartingPairingState,
            is BondingState.SharingConfirmState,
            is BondingState.SharingNonceState,
            is BondingState.StartingCodeComparisonState -> BonderState.BonderStateChange.InProgress

            is BondingState.FinalizingState,
            is BondingState.SetEncryptionState,
            is BondingState.FetchingInfoState -> BonderState.BonderStateChange.Working

            is BondingState.DoneState -> BonderState.BonderStateChange.Done(readerId, readerInfo)
            is BondingState.FailedState -> BonderState.BonderStateChange.Failed(error)
        }

    /**
     * Marks states that own an open session; mutate uses it to detach the listener and cancel on
     * leaving them.
     */
    interface SessionHolder {
        val session: StateMachine
    }

    /**
     * Every state but Initial and Failed holds the session; toString gives short names for the
     * debug log in dispatch.
     */
    sealed class BondingState {

        /**
         * Single shared instance, so any bonder starting from it is equal by identity.
         */
        object InitialState : BondingState() {
            override fun toString() = "Initial"
        }

        class ConnectingState(override val session: StateMachine) :
            BondingState(), SessionHolder {
            override fun toString() = "Connecting"
        }

        class StartingPairingState(override val session: StateMachine) :
            BondingState(), SessionHolder {
            override fun toString() = "StartingPairing"
        }

        class SharingConfirmState(val nonce: ByteArray, override val session: StateMachine) :
            BondingState(), SessionHolder {
            override fun toString() = "SharingConfirm"
        }

        class SharingNonceState(val nonce: ByteArray, override val session: StateMachine) :
            BondingState(), SessionHolder {
            override fun toString() = "SharingNonce"
        }

        class StartingCodeComparisonState(val nonce: ByteArray, override val session: StateMachine) :
            BondingState(), SessionHolder {
            override fun toString() = "StartingCodeComparison"
        }

        class ConfirmCodeState(val code: Int, override val session: StateMachine) :
            BondingState(), SessionHolder {
            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReaderState(val code: Int, override val session: StateMachine) :
            BondingState(), SessionHolder {
            override fun toString() = "ConfirmCodeOnReader"
        }

        class FinalizingState(override val session: StateMachine) : BondingState(), SessionHolder {
            override fun toString() = "Finalizing"
        }

        class SetEncryptionState(override val session: StateMachine) : BondingState(), SessionHolder {
            override fun toString() = "SetEncryption"
        }

        class FetchingInfoState(override val session: StateMachine) : BondingState(), SessionHolder {
            override fun toString() = "FetchingInfo"
        }

        /**
         * Keeps the session but is not a SessionHolder, so entering it counts as leaving a session
         * state in mutate.
         */
        class DoneState(
            val readerId: String,
            val session: StateMachine,
            val readerInfo: Device
        ) : BondingState() {
            override fun toString() = "Done($readerId)"
        }

        /**
         * Has no session; the error is what the public Failed state reports.
         */
        class FailedState(val error: BondFailure) : BondingState() {
            override fun toString() = "Failed($error)"
        }
    }

    /**
     * Internal events: one wrapper for caller actions, the rest raised by stateListener or posted
     * by mutate.
     */
    sealed class BondingAction {

        /**
         * Lets caller actions share the internal when branches; handlers match on the wrapped
         * action.
         */
        class ReaderActionWrapper(val action: BonderState.BondingAction) : BondingAction() {
            override fun toString() = "ReaderBonderAction[$action]"
        }

        /**
         * Raised when the reader screen reports Unauthorized.
         */
        object ConnectedAction : BondingAction() {
            override fun toString() = "Connected"
        }

        /**
         * Raised for any generic error, cancelled, loading or success screen state.
         */
        object ConnectionLostAction : BondingAction() {
            override fun toString() = "ConnectionLost"
        }

        object InvalidHardwareAction : BondingAction() {
            override fun toString() = "InvalidHardware"
        }

        class PairingStartedAction(val nonce: ByteArray) : BondingAction() {
            override fun toString() = "PairingStarted"
        }

        class ConfirmSharedAction(val nonce: ByteArray) : BondingAction() {
            override fun toString() = "ConfirmShared"
        }

        class NonceSharedAction(val nonce: ByteArray) : BondingAction() {
            override fun toString() = "NonceShared"
        }

        /**
         * Code shown to the user for comparison with the reader's display.
         */
        class DisplayingCheckValueAction(val code: Int) : BondingAction() {
            override fun toString() = "DisplayingCheckValue"
        }

        object CheckValueConfirmedAction : BondingAction() {
            override fun toString() = "CheckValueConfirmed"
        }

        object CheckValueRejectedAction : BondingAction() {
            override fun toString() = "CheckValueRejected"
        }

        object CheckValueTimeoutAction : BondingAction() {
            override fun toString() = "CheckValueTimeout"
        }

        object PairingFinishedAction : BondingAction() {
            override fun toString() = "PairingFinished"
        }

        object ReaderUnknownAction : BondingAction() {
            override fun toString() = "ReaderUnknown"
        }

        /**
         * Logs only the device id rather than the full info.
         */
        class ReaderInfoAction(val readerInfo: Device) : BondingAction() {
            override fun toString() = "ReaderInfo[${readerInfo.id}]"
        }

        /**
         * Carries a local check failure posted from mutate into the state that can map it to
         * Failed.
         */
        class ErrorAction(val error: BondFailure) : BondingAction() {
            override fun toString() = "Error[$error]"
        }
    }

    /**
     * Thrown when a [BondingAction] cannot be handled in a certain [BondingState].
     */
    class InvalidTransitionException(state: BondingState, action: BondingAction) :
            AssertionError("Action ${action.javaClass} is not supported in state $state")
}

/**
 * Extension on the logger companion, created once on first use and shared by every bonder.
 */
val Logger2.Companion.readerBonder: Logger2 by lazy { Logger2.create("ReaderBonder") }
