package app.readermodel

import android.content.Context
import app.analytics.Analytics
import app.auth.AuthService
import app.backend.ReaderManager
import app.bluetooth.Scanner
import app.contract.BarcodeScannerMutator
import app.core.StateHolder
import app.network2.NetworkMonitor
import app.payment.CardInputMode
import app.payment.CommandOutcome
import app.payment.PaymentReference
import app.payment.ProtocolReaderRegistry
import app.payment.ReaderCommand
import app.payment.ReaderProfiles
import app.payment.SessionCommand
import app.payment.Setting
import app.payment.TestTexts
import app.payment.Transaction
import app.payment.TransactionReaderRegistry
import app.payment2.EventBus
import app.payment2.ItemSource
import app.payment2.PaymentPresenter
import app.platform.Platform
import app.reader.ConnectCommand
import app.reader.SetReadyCommand
import app.reader.session.ReaderSessionManager
import app.scheduler.Scheduler
import app.session.SessionManager
import app.state.accountState
import app.state.loginState
import app.state2.MutableStateFlow
import app.state2.StateListener
import app.storage2.Storage
import app.transaction.DatecsReader
import app.transaction.ReaderInfo
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Record
import card.reader.ScreenState
import card.reader.StateMachine
import flow.TerminalFlowState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import payment.datecs.DatecsReader.ReaderEvent
import payment.datecs.Payload
import standin.payment.PaymentBackendStandIn
import standin.reader.StandInReader
import standin.signin.SignInServer
import testing.backendNetworkMonitor
import testing.logIn
import testing.authServiceAt
import testing.testUserAgent
import testing.waitFor
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The reader machines that createReaderStateMachine builds, run with the SDK's own listeners:
 * a saved V1 reader configured from the payment backend and paid through its authorisation; the
 * Touch terminal's built-in reader connected from its own information.
 */
@RunWith(RobolectricTestRunner::class)
class CreateReaderStateMachineTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val reader = StandInReader()
    /**
     * This queue is filled on the observer scheduler's thread and drained on the test thread, so
     * it must be a blocking queue.
     */
    private val states = LinkedBlockingQueue<ScreenState>()

    @After
    fun tearDown() = reader.close()

    /**
     * The device carries an empty serial and unknown color, so any serial the test later sees must
     * come from the reader or backend.
     */
    private fun device(model: DatecsVersion, id: String) =
        Device(model, id, DeviceColor.Unknown, "", ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null))

    /** Runs the main looper (where the SDK's listeners run) until the machine shows a state named [name]. */
    private fun until(name: String): ScreenState = through(name).last()

    /** The states the machine shows until one named [name], that one last. */
    private fun through(name: String): List<ScreenState> {
        // Gives up after 15 seconds of wall time. Each round idles the main looper and then waits
        // up to 10 ms for a new state.
        val seen = mutableListOf<ScreenState>()
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val state = states.poll(10, TimeUnit.MILLISECONDS) ?: continue
            seen += state
            // States are matched by the part of `toString` before '(', so "Configured(...)"
            // matches "Configured". A state whose `toString` is a bare name matches as it stands.
            if (state.toString().substringBefore('(') == name) return seen
        }
        // The error lists every state seen, which shows where the flow stopped.
        throw AssertionError("no $name after $seen")
    }

    @Test
    fun aSavedV1ReaderIsConfiguredFromTheBackendAndItsPaymentAuthorisedThere() {
        val backend = PaymentBackendStandIn().apply {
            readerCommands = listOf(StandInReader.frame(1, 1031, byteArrayOf(0)).joinToString("") { "%02X".format(it) })
            // This configuration is served for serial "0000012345". It carries one EMV command and
            // no named command blocks.
            addConfiguration("0000012345", JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                .put("EMV_COMMANDS", JSONArray(listOf("0A05000000010203"))).put("NAMED_COMMAND_BLOCKS", JSONObject()))
        }.start()
        val signIn = SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
        try {
            val auth: AuthService = authServiceAt(context, signIn)
            val profile = accountState(auth)
            val login = loginState(auth)
            logIn(auth, signIn)
            var synced: Any? = null
            // `synced` is set by the callback, so the wait below covers the config sync finishing.
            auth.syncUserConfig(true) { synced = it }
            val network = backendNetworkMonitor(context, backend).also { it.start() }
            // The test waits until sign-in, the account profile and the backend connection are all
            // ready before the reader is used.
            waitFor { synced != null && profile.value != null && network.state.value is NetworkMonitor.ConnectionState.ConnectedState }
            val address = "00:11:22:33:44:55"
            val scanner = Scanner.create(context)
            val bluetooth = object : Scanner by scanner {
                override fun openSession(brand: String?, model: Int) = reader.sppDevice("Datecs V1")
            }
            // No reader module is passed, so the V1 machine reaches the reader through the
            // scanner's session.
            val machine = createReaderStateMachine(StateMachine.COMPANION, null, bluetooth, address, device(DatecsVersion.DatecsV1, address))
            machine.state.addListener(StateListener { states.add(it) }, Scheduler.create("observer"))
            val holder = object : StateHolder {
                override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Idle)
                override val config = null
            }
            val texts = TestTexts()
            val userAgent = testUserAgent()
            // Each listener is registered for this address and model on the same machine. They are
            // what carry its requests to the backend.
            listOf(
                ReaderSessionManager(Storage.schema.create(context, "test").configTable, network, userAgent, Platform.DEFAULT, holder, profile, texts, Scheduler.main()),
                ReaderManager(network, texts, Scheduler.main()),
                ProtocolReaderRegistry(network, userAgent, Platform.DEFAULT, holder, login, texts, Scheduler.main()),
                TransactionReaderRegistry(network, userAgent, Platform.DEFAULT, holder, profile, texts, Scheduler.main()),
            ).forEach { it.onEvent(address, DatecsVersion.DatecsV1, machine) }

            // `until` waits for the named state before the next step, so commands are sent only
            // once the machine is ready for them.
            machine.accept(ConnectCommand)
            until("Configured")
            // Both configuration requests carry the reader's serial: the first asks for the
            // configuration, and the second returns the reader's reply.
            assertEquals(listOf("0000012345", "0000012345"), backend.configurationRequests.map { it.getString("READER_SERIAL_NUMBER") })
            // The backend's configuration command ran on the reader and its answer went back
            assertEquals("RESPONSE_FROM_READER", backend.configurationRequests.last().getString("EMV_PROTOCOL_STATE"))
            // The single EMV command yielded exactly one response payload.
            assertEquals(1, backend.configurationRequests.last().getJSONArray("RESPONSE_PAYLOADS").length())

            // The request covers 1000 in euro minor units for order "order-1", using the payment
            // profile built here.
            val transaction = ReaderProfiles.buildRequest(
                Transaction.create(UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
                    Setting.BoolSetting(false), true, false, false, CommandOutcome.NoOutcome),
                app.payment3.PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null),
            )
            machine.accept(SetReadyCommand("Welcome")); until("Ready")
            machine.accept(SessionCommand.TransactionStarted(transaction)); until("TransactionStarted")
            machine.accept(app.payment.Command.ConfirmCommand(transaction)); until("HasFinalAmount")
            val descriptor = Record.COMPANION.create("0410000000C1", false)
            machine.accept(Payload.PayloadItems(listOf(descriptor))); until("FetchDescriptorsBatch")
            // A second `FetchDescriptorsBatch` is awaited after the single payload, because the
            // first was already consumed.
            machine.accept(Payload.PayloadSingle(descriptor.builder)); until("FetchDescriptorsBatch")
            machine.accept(Payload.PayloadChunks(listOf(byteArrayOf(0x41)))); until("HasDescriptors")
            machine.accept(ReaderEvent.ReaderRequest(Record.COMPANION.create("0401000000", false).builder, "session-1"))
            until("TransactionInitialized")
            reader.send(33171); reader.send(1153); until("TransactionConfirmedByReader")
            val card = ReaderCommand.create("card", listOf(byteArrayOf(1, 2)), CardInputMode.Chip, network.connectCardPayment())
            machine.accept(ReaderEvent.CardDataReceived(transaction.id, card, listOf(byteArrayOf(1, 2))))
            // The backend's command is run on the reader; its reply ends the wait and the batch
            assertEquals(listOf("TransactionAuthRequired", "TransactionAuthBatch", "TransactionAuthBatchWaiting", "TransactionAuthBatch", "TransactionAuthBatchDone"),
                through("TransactionAuthBatchDone").map { it.toString() })
            reader.send(1178); until("OnlinePinEntrance")
            reader.send(1153); until("TransactionValidating")
            until("Approved")
            // The backend saw the card request first and then the authorisation for this
            // transaction's id.
            assertEquals(listOf("card", "authorise-${transaction.id}"), backend.paymentRequests.map { it.getString("CONVERSATION_CONTEXT") })
            // The last message the reader received is 1031, the number given to the frame in the
            // backend's reader commands.
            assertEquals(1031, reader.received.last())
        } finally {
            // Both servers are shut down in `finally`, so they stop even when an assertion fails.
            backend.shutdown(); signIn.shutdown()
        }
    }

    @Test
    fun theTouchTerminalsReaderConnectsFromTheReadersOwnInformation() {
        val backend = reader.backend()
        val scheduler = Scheduler.main()
        // The tag serves as the machine's address and as the device id below.
        val info = ReaderInfo(true, "DatecsTouchV1", "Touch")
        val module = DatecsReader(info, PaymentPresenter.create(context, backend, scheduler),
            EventBus.create(ItemSource.create(context) { emptyList() }, backend::availableConfigurationsForAccessibilityMode),
            backend, SessionManager.create(), BarcodeScannerMutator.create(info.tag, Analytics.getInstance(context)), scheduler)
        // Passing the module gives the Touch machine its built-in reader, and the scanner is not
        // used for a session.
        val machine = createReaderStateMachine(StateMachine.COMPANION, module, Scanner.create(context), info.tag,
            device(DatecsVersion.DatecsTouchV1, info.tag))
        machine.state.addListener(StateListener { states.add(it) }, Scheduler.create("observer"))

        machine.accept(ConnectCommand)
        val connected = until("Connected") as TerminalFlowState.Connected
        // The serial and firmware come from the reader, since the device passed in had an empty
        // serial.
        assertEquals("0000012345", connected.device.serialNumber)
        assertEquals("2.0.0.1", connected.device.connection.firmwareVersion)
        // Connecting sent exactly one message, 257, to the reader.
        assertEquals(listOf(257), reader.received.toList())
    }
}
