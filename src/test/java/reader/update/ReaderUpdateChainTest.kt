package reader.update

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.analytics.Analytics
import app.auth.AuthService
import app.auth.CredentialsSpec
import app.auth.ServiceConfig
import app.auth.ServiceUrls
import app.bluetooth.Scanner
import app.core.StateHolder
import app.payment.TestTexts
import app.reader.ReaderStore
import app.scheduler.Scheduler
import app.session.SessionManager
import app.state2.MutableStateFlow
import app.state2.StateListener
import app.storage2.Storage
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import readers.ItemStatus
import readers.ReaderSummary
import standin.payment.PaymentBackendStandIn
import standin.reader.StandInReader
import standin.signin.SignInServer
import testing.backendNetworkMonitor
import testing.testUserAgent
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Reader software update with its notification: the account's saved V1 reader, restored by
 * the store that ReaderStore.createStore makes, is configured from the backend with an update
 * available; its update runs (ReaderUpdateManager, the V1 machine, `datecs/readersoftware/update`)
 * and the notification manager that PaymentsSdk builds over the store shows its progress until the
 * reader restarts into it. Without an update at the backend the update fails.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderUpdateChainTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val signIn = SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
    private val backend = PaymentBackendStandIn().addConfiguration(SERIAL, JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
        .put("EMV_COMMANDS", JSONArray(listOf("0A05000000010203"))).put("CONVERSATION_CONTEXT", "config-1").put("READER_SOFTWARE_UPDATE", "AVAILABLE")
        .put("NAMED_COMMAND_BLOCKS", JSONObject().put("SOFTWARE_UPDATE", block("descriptors", 0x0B10)).put("RESET_DEVICE", block("reset", RESET)))).start()
    private val reader = StandInReader().apply { resetCommand = RESET }
    private val shown = mutableListOf<String>()

    @After
    fun tearDown() {
        reader.close(); backend.shutdown(); signIn.shutdown(); System.clearProperty(ServiceUrls.SERVER_PROPERTY)
    }

    @Test
    fun theUpdateRunsOnTheReaderWithItsProgressNotifiedUntilTheReaderRestartsIntoIt() {
        backend.addUpdate(SERIAL, listOf((1..4).map { n -> StandInReader.frame(0x0B, 0x0B20 + n, byteArrayOf(n.toByte())).joinToString("") { "%02X".format(it) } }))
        val (store, manager) = start()

        // The reader restarts on the reset, and its update is over once its machine has left the restart.
        awaitAsTimePasses { RESET in reader.received && manager.state.value is UpdateNotificationManager.UpdateState.Idle &&
            ((store.state.value as ReaderStore.State.HasReaders).readers.single() as? ReaderSummary.Update)?.status == ItemStatus.Done }
        assertEquals(listOf(0x0B21, 0x0B22, 0x0B23, 0x0B24, RESET), reader.received.filter { it in 0x0B20..RESET })
        assertEquals(listOf("Installing update: 0%", "Installing update: 25%", "Installing update: 50%", "Installing update: 75%",
            "Installing update: 100%", "Preparing update…"), shown.distinct())
        // The reader's answers to the descriptors, then to the update's commands, went to the backend.
        assertEquals(listOf(1, 4), backend.updateRequests.map { it.getJSONArray("RESPONSE_PAYLOADS").length() })
    }

    @Test
    fun anUpdateTheBackendDoesNotHaveFails() {
        val (store, manager) = start()

        awaitAsTimePasses { backend.updateRequests.isNotEmpty() && manager.state.value is UpdateNotificationManager.UpdateState.Idle && shown.isNotEmpty() }
        assertEquals(listOf("Installing update: 0%"), shown.distinct())
        assertEquals(ItemStatus.Error, ((store.state.value as ReaderStore.State.HasReaders).readers.single() as ReaderSummary.Update).status)
        assertTrue(reader.received.none { it in 0x0B20..RESET })
    }

    /** The store and the notification manager as PaymentsSdk builds them, the saved reader restored on sign-in. */
    private fun start(): Pair<ReaderStore, UpdateNotificationManager> {
        standin.keystore.AndroidKeyStoreStandIn.install()
        val service = Robolectric.buildService(UpdateNotificationService::class.java).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, UpdateNotificationService::class.java), service.onBind(Intent()))
        val userAgent = testUserAgent()
        Storage.schema.create(context, userAgent.productName).readerTable.put(ADDRESS, Device(DatecsVersion.DatecsV1, ADDRESS, DeviceColor.Unknown,
            "SN-1", ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null)))
        System.setProperty(ServiceUrls.SERVER_PROPERTY, signIn.url)
        AuthService.HOLDER.init(AuthService.AuthConfig.FACTORY.newBuilder().withContext(context).withAppName("test")
            .withEnvironment(ServiceConfig("test")).withRedirectUrl("examplehost://oauth/callback").build())
        val auth = AuthService.HOLDER.getInstance()
        // The phone's Bluetooth, on and allowed, up a while (the SDK's link waits for 10 s of uptime), the reader at its address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        reader.bridgeSpp(ADDRESS)
        val scanner = Scanner.create(context).apply { start() }   // started with the SDK
        val store = ReaderStore.createStore(context, scanner, backendNetworkMonitor(context, backend), userAgent, auth, Analytics.getInstance(context),
            TestTexts(), SessionManager.create(), stateHolder)
        val manager = UpdateNotificationManager.Factory.create(context, store, NotificationFactory.Factory.create(context))
        manager.state.addListener(StateListener { state -> (state as? UpdateNotificationManager.UpdateState.Active)?.let {
            shown += it.detail.notification.extras.getString(Notification.EXTRA_TEXT)!! } }, Scheduler.main())
        store.dispatch(ReaderStore.Action.Start)
        var synced: Any? = null
        auth.loginAsync(CredentialsSpec(signIn.users[0].email, signIn.users[0].password)) { auth.syncUserConfig(true) { synced = it } }
        awaitAsTimePasses { synced != null }
        return store to manager
    }

    /** Runs the main looper as the device's clock moves on (the SDK's timers); fails after 20 s. */
    private fun awaitAsTimePasses(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(1) }
        assertTrue("condition not met in 20 s", condition())
    }

    private val stateHolder = object : StateHolder {
        override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Idle)
        override val config = null
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        const val SERIAL = "0000012345"
        const val RESET = 0x0B30

        /** A named command block of the reader configuration: one command (number, three bytes, a payload byte). */
        fun block(context: String, command: Int) = JSONObject().put("CONVERSATION_CONTEXT", context)
            .put("COMMANDS", JSONArray().put(JSONObject().put("HEX", "%04X".format(command) + "00000001")))
    }
}
