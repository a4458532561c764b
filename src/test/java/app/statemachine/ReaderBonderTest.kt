/*
 * Drives ReaderBonder against a scripted reader session, with the bonder's work running on the
 * Robolectric main looper. Each test calls onAction and then idle() so the posted work runs. It
 * then reads bonder.state and checks three things: what the session accepted, what the in-memory
 * key store holds and what the recording store saw. The session answers each pairing message by
 * changing its screen state, so the bonder moves on only through those changes. Later steps are
 * pushed with show(). A forged confirmation or a rejected check value must end in Failed, with a
 * CancelCommand as the last command and nothing saved.
 */
package app.statemachine

import android.os.Looper
import app.reader.CancelCommand
import app.reader.ConnectCommand
import app.reader.ErrorCode
import app.reader.ReaderStore
import app.reader2.BonderState
import app.reader2.BonderState.BonderStateChange
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.Command
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.ScreenState
import card.reader.StateMachine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.InMemoryKeyStore
import testing.RecordingReaderStore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import statemachine.PairingCrypto
import statemachine.RequestParams

/**
 * Bonding: the bonder pairs a reader through the pairing messages (keys, confirmation, nonces,
 * check value), shows the code both sides derive, stores the shared key and hands the reader to the
 * store; a reader that refuses the code or proves no nonce ends the pairing and its session.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderBonderTest {

    /**
     * The session hands this out only through the NotConfigured state it shows after an ErrorCode.
     * Done carrying this same instance therefore shows that the bonder took the device from that
     * screen state.
     */
    private val readerInfo = Device(DatecsVersion.DatecsV2, "00:11:22:33:44:55", DeviceColor.Ocean, "SN-0042",
        ReaderFlags.fromBitmask(0), ReaderSoftwareInfo(1, "1.0", "1.0"))

    /** The reader's side of a session: it answers each pairing message with its own crypto. */
    private inner class ReaderSession(private val forgeConfirmation: Boolean = false) : StateMachine {
        // The reader side's own key material. The tests compare the bonder's shown code and stored
        // key with its displayCode and sharedKey, so both sides must derive the same values.
        val crypto: PairingCrypto = RequestParams()
        // Holds every command the bonder sent, in order, including ones that no branch below
        // reacts to. The tests check its last entry and what it does or does not contain.
        val accepted = mutableListOf<Command>()
        // Starts at Connecting. The bonder follows this flow, so each show() plays the reader
        // answering.
        private val screen = MutableStateFlow.create<ScreenState>(ReaderState.BaseState.Connecting)
        override fun getState(): StateFlow<ScreenState> = screen
        fun show(state: ScreenState) = screen.update { state }

        // Records the command first, then moves the screen to the state that answers it. A command
        // outside the branches below is recorded but leaves the screen unchanged.
        override fun accept(command: Command): Boolean {
            accepted += command
            when (command) {
                is ConnectCommand -> show(ReaderState.BaseState.Unauthorized)
                is PublicKeyMessage -> {
                    // Takes the bonder's public key before publishing its own in PairingStarted,
                    // so the reader side holds both keys before the confirmation stage.
                    crypto.verifyPublicKey(command.publicKey)
                    show(ReaderState.BaseState.PairingStarted(0, crypto.publicKey))
                }
                is ConfirmationMessage -> show(ReaderState.BaseState.ConfirmShared(crypto.nonce))
                is NonceMessage -> {
                    // The bonder's nonce is set before confirmationCode is read, so the value
                    // published in NonceShared is computed with it.
                    crypto.setPeerNonce(command.data)
                    val confirmation = crypto.confirmationCode
                    // With forgeConfirmation the first byte is raised by one: 0x10 becomes 0x11,
                    // and 0x7F wraps to 0x80 through toByte. The confirmation then no longer
                    // matches what the bonder expects.
                    if (forgeConfirmation) confirmation[0] = (confirmation[0] + 1).toByte()
                    show(ReaderState.BaseState.NonceShared(confirmation))
                }
                is NonceRequest -> show(ReaderState.BaseState.DisplayingCheckValue)
                is EncryptionKeyMessage -> show(ReaderState.BaseState.Unknown)
                is ErrorCode -> show(ReaderState.BaseState.NotConfigured(readerInfo))
            }
            // Every command is accepted, so any failure in these tests comes from the screen
            // states shown, not from a refused send.
            return true
        }
    }

    /**
     * The link key is read from this map by reader address once the bonder has stored it. It must
     * stay empty when pairing fails.
     */
    private val keyStore = InMemoryKeyStore()
    private val keys = keyStore.keys

    /**
     * Receives exactly one Save on success and nothing on failure.
     */
    private val store = RecordingReaderStore()
    private val stored = store.stored

    /**
     * Builds the bonder on the main scheduler for the fixed address. The factory returns the same
     * session each time, so every command the bonder sends lands in that session's accepted list.
     */
    private fun bonder(session: ReaderSession) =
        ReaderBonder(store, keyStore, Scheduler.main(), "00:11:22:33:44:55", { session })

    /**
     * Runs every task queued on the main looper. The bonder schedules through Scheduler.main(), so
     * its state is read only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aReaderIsPairedWithTheCodeBothSidesShowAndHandedToTheStore() {
        val session = ReaderSession()
        val bonder = bonder(session)

        bonder.onAction(BonderState.BondingAction.Start)
        idle()
        // Start plus one idle() is enough to reach ConfirmCode, because the session answers each
        // pairing message at once. The code must equal the reader's displayCode.
        val code = bonder.state.value as BonderStateChange.ConfirmCode
        assertEquals(session.crypto.displayCode, code.code)

        // Confirm moves to ConfirmCodeOnReader with the same code, which then waits for the
        // reader's verdict.
        bonder.onAction(BonderState.BondingAction.Confirm)
        idle()
        assertEquals(code.code, (bonder.state.value as BonderStateChange.ConfirmCodeOnReader).code)

        // The reader accepts the check value. The bonder must have sent a CheckValueMessage before
        // the session reports that pairing finished.
        session.show(ReaderState.BaseState.CheckValueConfirmed)
        idle()
        assertTrue(session.accepted.any { it is CheckValueMessage })
        session.show(ReaderState.BaseState.PairingFinished)
        idle()

        // Done carries the address and the exact device instance. The key is filed under the
        // address, and the store gets one Save holding the session object itself.
        val done = bonder.state.value as BonderStateChange.Done
        assertEquals("00:11:22:33:44:55", done.readerId)
        assertSame(readerInfo, done.device)
        // The link key is the one the reader derived from the same secret and nonces.
        assertArrayEquals(session.crypto.sharedKey, keys["00:11:22:33:44:55"])
        val save = stored.single() as ReaderStore.Action.Save
        assertEquals("00:11:22:33:44:55", save.key)
        assertSame(session, save.session)
        // A successful pairing leaves the session open: no CancelCommand was sent.
        assertTrue(session.accepted.none { it is CancelCommand })
    }

    @Test
    fun aCodeTheReaderRejectsFailsThePairingAndEndsTheSession() {
        val session = ReaderSession()
        val bonder = bonder(session)
        bonder.onAction(BonderState.BondingAction.Start)
        idle()
        bonder.onAction(BonderState.BondingAction.Confirm)
        idle()

        // The rejection arrives after the user confirmed. It must map to CodeRejected, cancel the
        // session as the last command and write to neither store.
        session.show(ReaderState.BaseState.CheckValueRejected)
        idle()

        assertEquals(BonderState.BondFailure.CodeRejected, (bonder.state.value as BonderStateChange.Failed).failure)
        assertTrue(session.accepted.last() is CancelCommand)
        assertTrue(stored.isEmpty())
        assertTrue(keys.isEmpty())
    }

    @Test
    fun aReaderWhoseConfirmationDoesNotMatchItsNonceIsRefused() {
        val session = ReaderSession(forgeConfirmation = true)
        val bonder = bonder(session)
        bonder.onAction(BonderState.BondingAction.Start)
        idle()

        // The forged confirmation is caught during Start, before any code is shown. The result is
        // InvalidNonce, no NonceRequest is ever sent, and the session is cancelled.
        assertEquals(BonderState.BondFailure.InvalidNonce, (bonder.state.value as BonderStateChange.Failed).failure)
        assertTrue(session.accepted.none { it is NonceRequest })
        assertTrue(session.accepted.last() is CancelCommand)
        assertTrue(stored.isEmpty())
    }
}
