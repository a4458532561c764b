package app.statemachine

import android.content.Context
import android.os.Looper
import app.bluetooth.Scanner
import app.reader.CancelCommand
import app.reader.ReaderStore
import app.reader2.BonderState
import app.reader2.BonderState.BonderStateChange
import app.state2.MutableStateFlow
import app.storage2.CipherEngine
import app.storage2.KeyCipherEngine
import app.storage2.KeyStoreProvider
import card.reader.DatecsVersion
import card.reader.DeviceColor
import card.reader.ScreenState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.reader.StandInGattReader
import standin.reader.StandInReader
import statemachine.PairingCrypto
import statemachine.RequestParams
import javax.crypto.spec.SecretKeySpec

/**
 * J8 with the V2 machine: a new V2 reader paired through ReaderBonder (BonderState.create) over the
 * machine that createReaderStateMachine builds on the V2 BLE transport, against the stand-in V2
 * reader that does its own half of the pairing; the code both show, the shared key, the link
 * encrypted with it, the reader's information, the reader handed to the store; a code refused at the
 * reader fails the pairing.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStateMachine2Test {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val address = "00:11:22:33:44:66"
    private val reader = StandInGattReader(StandInReader(), address = address, containers = true, switchedOn = true)

    private val keys = mutableMapOf<String, ByteArray>()
    private val keyStore = object : KeyStoreProvider {
        override fun storeKey(cardId: String, key: ByteArray) {
            keys[cardId] = key
        }

        override fun createCipher(cardId: String): CipherEngine? = keys[cardId]?.let { KeyCipherEngine(SecretKeySpec(it, "AES")) }

        override fun createStore(): PairingCrypto = RequestParams()
    }

    private val stored = mutableListOf<ReaderStore.Action>()
    private val store = object : ReaderStore {
        override val state = MutableStateFlow.create<ReaderStore.State>(ReaderStore.State.Initial)
        override val readerRepo get() = throw UnsupportedOperationException()
        override val preferences get() = throw UnsupportedOperationException()
        override val syncController get() = throw UnsupportedOperationException()
        override fun dispatch(action: ReaderStore.Action) {
            stored += action
        }
    }

    @After
    fun tearDown() = reader.close()

    private fun bonder(): BonderState {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return BonderState.create(Scanner.create(context), store, keyStore, DatecsVersion.DatecsV2, "V2 reader", address, DeviceColor.Unknown)
    }

    /** Runs the main looper (where the bonder and the machine's listeners run) until the bonder shows what [done] takes. */
    private fun until(bonder: BonderState, done: (BonderStateChange) -> Boolean): BonderStateChange {
        val deadline = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = bonder.state.value
            if (done(state)) return state
            if (state is BonderStateChange.Failed) throw AssertionError("pairing failed: ${state.failure}")
            Thread.sleep(10)
        }
        throw AssertionError("no such state; at ${bonder.state.value}")
    }

    @Test
    fun aCodeAcceptedOnBothSidesPairsTheReaderWithTheSharedKey() {
        val bonder = bonder()
        bonder.onAction(BonderState.BondingAction.Start)
        val code = (until(bonder) { it is BonderStateChange.ConfirmCode } as BonderStateChange.ConfirmCode).code
        assertEquals(reader.pairing.shownCode, code)
        bonder.onAction(BonderState.BondingAction.Confirm)
        until(bonder) { it is BonderStateChange.ConfirmCodeOnReader }

        reader.pressConfirm(true)
        val done = until(bonder) { it is BonderStateChange.Done } as BonderStateChange.Done

        assertEquals(address, done.readerId)
        assertArrayEquals(reader.pairing.key, keys[address])
        assertTrue(reader.pairing.linkKey != null)
        assertTrue(stored.single() is ReaderStore.Action.Save)
    }

    @Test
    fun aCodeRefusedAtTheReaderFailsThePairingAndNothingIsStored() {
        val bonder = bonder()
        bonder.onAction(BonderState.BondingAction.Start)
        until(bonder) { it is BonderStateChange.ConfirmCode }
        bonder.onAction(BonderState.BondingAction.Confirm)
        until(bonder) { it is BonderStateChange.ConfirmCodeOnReader }

        reader.pressConfirm(false)
        val failed = until(bonder) { it is BonderStateChange.Failed || it is BonderStateChange.Done }

        assertTrue("$failed", failed is BonderStateChange.Failed)
        assertTrue(stored.isEmpty())
        assertTrue(keys.isEmpty())
        assertEquals(null, reader.pairing.key)
    }
}
