/*
 * Runs full pairing and payment flows against StandInGattReader on Robolectric's Bluetooth
 * shadows. Pairing tests create a bonder through BonderState.create, push it with onAction and
 * poll its state with until(bonder) while idling the main looper. The reader side answers by
 * itself except for pressConfirm, which the test plays. Saved-reader tests build the machine with
 * createReaderStateMachine and attach KeyStoreListener so the stored key reaches it. Every state
 * the machine emits is collected into a queue that until(name) drains. The key store and recording
 * store are checked afterwards for what each flow left behind.
 */
package app.statemachine

import android.content.Context
import android.os.Looper
import app.backend.UpdateOutcome
import app.bluetooth.Scanner
import app.network2.CommandOptions
import app.payment.ApplicationCandidates
import app.payment.CardInputMode
import app.payment.CommandOutcome
import app.payment.OptionSelection
import app.payment.ReaderCommand
import app.payment.TransactionId
import app.payment.TransactionInfo
import app.payment.TransactionRequest
import app.payment.PaymentReference
import app.payment.ReaderProfiles
import app.payment.SessionCommand
import app.payment.Setting
import app.payment.Transaction
import app.payment3.PaymentConfig
import app.reader.ConnectCommand
import app.reader.SetReadyCommand
import app.reader.session.ConfigurationRequest
import app.reader.session.ReaderConfigurationEvent
import app.readermodel.createReaderStateMachine
import app.scheduler.Scheduler
import app.state2.StateListener
import app.update.ConfigurationResult
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import app.update.UpdateResult
import card.reader.Device
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Record
import card.reader.StateMachine
import payment.datecs.DatecsReader
import payment.datecs.Payload
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import app.reader.CancelCommand
import app.reader.ReaderStore
import app.reader2.BonderState
import app.reader2.BonderState.BonderStateChange
import card.reader.DatecsVersion
import card.reader.DeviceColor
import card.reader.ScreenState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.InMemoryKeyStore
import testing.RecordingReaderStore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.reader.StandInGattReader
import standin.reader.StandInReader

/**
 * With the V2 machine: a new V2 reader paired through ReaderBonder (BonderState.create) over the
 * machine that createReaderStateMachine builds on the V2 BLE transport, against the stand-in V2
 * reader that does its own half of the pairing; the code both show, the shared key, the link
 * encrypted with it, the reader's information, the reader handed to the store; a code refused at the
 * reader fails the pairing. A saved V2 reader connected with its stored key (KeyStoreListener),
 * configured and taken through a transaction: card read, authorised online, approved.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStateMachine2Test {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val address = "00:11:22:33:44:66"
    private val reader = StandInGattReader(StandInReader(), address = address, containers = true, switchedOn = true)

    /**
     * Starts empty for each test. A successful pairing must fill it, and a refused one must leave
     * it empty.
     */
    private val keyStore = InMemoryKeyStore()
    private val keys = keyStore.keys

    private val store = RecordingReaderStore()
    private val stored = store.stored

    @After
    fun tearDown() = reader.close()

    private fun bonder(): BonderState {
        // Enables the shadow Bluetooth adapter before the scanner and bonder are created.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return BonderState.create(Scanner.create(context), store, keyStore, DatecsVersion.DatecsV2, "V2 reader", address, DeviceColor.Unknown)
    }

    /** Runs the main looper (where the bonder and the machine's listeners run) until the bonder shows what [done] takes. */
    private fun until(bonder: BonderState, done: (BonderStateChange) -> Boolean): BonderStateChange {
        // Allows 40 s of wall-clock time, polled every 10 ms, so a stalled flow fails with its
        // last state instead of hanging.
        val deadline = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < deadline) {
            // The bonder and the machine's listeners post to the main looper, so nothing they
            // queued runs without this.
            shadowOf(Looper.getMainLooper()).idle()
            val state = bonder.state.value
            if (done(state)) return state
            // A Failed state ends the wait at once unless done accepted it first, as in the
            // refused-code test.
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

        // Plays the user accepting the code on the reader: true here, false in the refusal test.
        reader.pressConfirm(true)
        val done = until(bonder) { it is BonderStateChange.Done } as BonderStateChange.Done

        assertEquals(address, done.readerId)
        // Both ends hold the same key. A non-null linkKey shows the reader switched the link to
        // encryption.
        assertArrayEquals(reader.pairing.key, keys[address])
        assertTrue(reader.pairing.linkKey != null)
        assertTrue(stored.single() is ReaderStore.Action.Save)
    }

    /**
     * Every state the saved-reader machine emits, in order. until(name) removes what it reads, so
     * two waits for the same name need two separate emissions.
     */
    private val states = LinkedBlockingQueue<ScreenState>()
    /**
     * Its methods do nothing, so server calls made through ReaderCommands built on it get no
     * callback.
     */
    private val noServer = object : CommandOptions {
        override fun send(path: String, json: String, callback: CommandOptions.Callback) {}
        override fun uploadFile(path: String, name: String, file: java.io.File, mimeType: String, fileName: String, callback: CommandOptions.Callback) {}
        override fun postText(path: String, text: String, callback: CommandOptions.Callback) {}
    }

    /** Runs the main looper (the store's listeners) until the machine reaches a state named [name]. */
    private fun until(name: String): ScreenState {
        val deadline = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Polls for at most 10 ms, so the looper keeps being idled while no state has arrived.
            val state = states.poll(10, TimeUnit.MILLISECONDS) ?: continue
            // Matches on toString, so the state's text must equal the bare name exactly.
            if (state.toString() == name) return state
        }
        throw AssertionError("no $name")
    }

    /** The saved reader's machine as the store builds it, its key handed over by the store's KeyStoreListener, connected. */
    private fun connectSavedReader(readerKey: ByteArray = ByteArray(16) { it.toByte() }): StateMachine {
        // The app side always stores the key 0, 1, …, 15, while the reader is given readerKey. Any
        // other readerKey makes the two sides disagree.
        keys[address] = ByteArray(16) { it.toByte() }
        reader.pairing.key = readerKey
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val device = Device(DatecsVersion.DatecsV2, address, DeviceColor.Unknown, "", ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null))
        // The Device has an empty serial number here, and the reader reports its own.
        val machine = createReaderStateMachine(StateMachine.COMPANION, null, Scanner.create(context), address, device)
        // The listener runs on its own scheduler and feeds the queue that until(name) reads.
        machine.state.addListener(StateListener { states.add(it) }, Scheduler.create("v2-observer"))
        // Runs before ConnectCommand is accepted, so the stored key is in place when the
        // connection starts.
        KeyStoreListener(keyStore, Scheduler.main()).onEvent(address, DatecsVersion.DatecsV2, machine)
        machine.accept(ConnectCommand)
        return machine
    }

    @Test
    fun aSavedReaderIsConnectedWithItsStoredKeyAndItsLinkEncryptedWithIt() {
        connectSavedReader()
        val info = until("NotConfigured") as ReaderState.BaseState.NotConfigured

        // The serial number can only come from the reader's answer, since the Device built for the
        // machine has an empty one.
        assertEquals("0000012345", info.config.serialNumber)
        // The link key the reader switched to is exactly the stored key.
        assertArrayEquals(keys[address], reader.pairing.linkKey)
    }

    @Test
    fun aStoredKeyThatTheReaderRefusesLeavesTheReaderWithAnInvalidKey() {
        // The reader holds all sevens against the stored 0, 1, …, 15 key. The connection ends in
        // InvalidKey and the reader never turns on link encryption.
        connectSavedReader(readerKey = ByteArray(16) { 7 })
        until("InvalidKey")

        assertEquals(null, reader.pairing.linkKey)
    }

    @Test
    fun aSavedReaderIsConfiguredAndATransactionsCardReadAndApprovedOnline() {
        val machine = connectSavedReader()
        until("NotConfigured")
        // Configuration is a fixed event sequence: Start, Batch, the batch's command, its result,
        // Finish, then Done. Each wait consumes one emitted state before the next event is sent.
        machine.accept(ReaderConfigurationEvent.Start("config-1", object : ConfigurationRequest {}))
        until("ConfigurationStarted")
        val record = Record.COMPANION.create("0A05000000010203", false)
        machine.accept(ReaderConfigurationEvent.Batch(listOf(record), "config-1"))
        until("ConfigurationBatch")
        machine.accept(ReaderConfigurationEvent.BatchCommand(record.builder))
        // The second ConfigurationBatch is the one after the command ran. Its payloads are fed
        // back as the batch result.
        val batch = until("ConfigurationBatch") as ReaderState.BaseState.ConfigurationBatch
        machine.accept(ReaderConfigurationEvent.BatchResult(batch.payloads, "config-1"))
        machine.accept(ReaderConfigurationEvent.Finish(emptyMap(), ReaderSoftwareUpdate.UpToDate, PinByPassSupported.Supported))
        machine.accept(ReaderConfigurationEvent.Done(ConfigurationResult(emptyMap(), 0L, "1.2.3.4", "2.0.0.1")))
        until("FetchUpdateDescriptors")
        // A failure outcome carrying NoUpdate still lets the machine reach Configured.
        machine.accept(UpdateOutcome.FailureOutcome(UpdateResult.NoUpdate))
        until("Configured")

        val transaction = ReaderProfiles.buildRequest(
            Transaction.create(UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
                Setting.BoolSetting(false), true, false, false, CommandOutcome.NoOutcome),
            PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null),
        )
        machine.accept(SetReadyCommand("Welcome"))
        until("Ready")
        machine.accept(SessionCommand.TransactionStarted(transaction))
        machine.accept(app.payment.Command.ConfirmCommand(transaction))
        // Fetching descriptors follows the same pattern: the items, then the single builder, then
        // the chunks, each one waited for.
        until("HasFinalAmount")
        val descriptor = Record.COMPANION.create("0410000000C1", false)
        machine.accept(Payload.PayloadItems(listOf(descriptor)))
        until("FetchDescriptorsBatch")
        machine.accept(Payload.PayloadSingle(descriptor.builder))
        until("FetchDescriptorsBatch")
        machine.accept(Payload.PayloadChunks(listOf(byteArrayOf(0x41))))
        until("HasDescriptors")
        machine.accept(DatecsReader.ReaderEvent.ReaderRequest(Record.COMPANION.create("0401000000", false).builder, "session-1"))
        until("TransactionInitialized")
        reader.reader.send(33171)
        reader.reader.send(1153)
        val read = until("TransactionConfirmedByReader") as ReaderState.BaseState.TransactionConfirmedByReader
        assertEquals(CardInputMode.Chip, read.cardInputMode)
        assertTrue(read.transaction.isOnline)

        // The authorisation: the authoriser's command run on the reader, the online PIN, the backend's answer
        val card = ReaderCommand.create("card", listOf(byteArrayOf(1, 2)), CardInputMode.Chip, noServer)
        machine.accept(DatecsReader.ReaderEvent.CardDataReceived(transaction.id, card, listOf(byteArrayOf(1, 2))))
        until("TransactionAuthRequired")
        machine.accept(ApplicationCandidates(transaction.id, listOf(), card))
        until("TransactionAuthBatch")
        machine.accept(OptionSelection(transaction.id, Record.COMPANION.create("0407000000", false).builder))
        // The option selection runs a command on the reader. The batch waits, then returns to
        // TransactionAuthBatch once the reader answers.
        until("TransactionAuthBatchWaiting")
        until("TransactionAuthBatch")
        machine.accept(TransactionId(transaction.id))
        until("TransactionAuthBatchDone")
        // Each frame the reader sends here moves the machine one step: first to OnlinePinEntrance,
        // then to TransactionValidating.
        reader.reader.send(1155)
        until("OnlinePinEntrance")
        reader.reader.send(1154)
        until("TransactionValidating")
        val info = TransactionInfo("order-1", address, 0L, false, approved = true)
        // The backend's approved answer. SessionAborted and ReaderDisconnected then carry the
        // machine through Approved to TransactionCompleted.
        machine.accept(TransactionRequest(transaction.id, info))
        until("TransactionValidated")
        machine.accept(SessionCommand.SessionAborted(transaction.id, info))
        until("Approved")
        machine.accept(SessionCommand.ReaderDisconnected(transaction.id))
        until("TransactionCompleted")
        assertTrue(1031 in reader.reader.received)
    }

    @Test
    fun aCodeRefusedAtTheReaderFailsThePairingAndNothingIsStored() {
        val bonder = bonder()
        bonder.onAction(BonderState.BondingAction.Start)
        until(bonder) { it is BonderStateChange.ConfirmCode }
        bonder.onAction(BonderState.BondingAction.Confirm)
        until(bonder) { it is BonderStateChange.ConfirmCodeOnReader }

        reader.pressConfirm(false)
        // Waits for either end state, so a wrong Done is reported by the assertion below rather
        // than by a timeout.
        val failed = until(bonder) { it is BonderStateChange.Failed || it is BonderStateChange.Done }

        assertTrue("$failed", failed is BonderStateChange.Failed)
        assertTrue(stored.isEmpty())
        assertTrue(keys.isEmpty())
        // The refusal also leaves the reader without a stored key.
        assertEquals(null, reader.pairing.key)
    }
}
