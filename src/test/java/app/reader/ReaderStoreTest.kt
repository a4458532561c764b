/*
 * Runs the store from ReaderStore.createStore against a local sign-in server, a local payment
 * backend, and two StandInReader instances. The readers are reached through a fake Scanner that
 * looks them up by address. The single test keeps a fixed order: install the key store, seed the
 * reader table, set up AuthService, create the store, dispatch Start, then log in and sync the
 * user config. waitFor blocks on each asynchronous outcome. tearDown closes the readers, shuts
 * down both servers, and clears the server URL system property that authService sets.
 */
package app.reader

import android.content.Context
import app.analytics.Analytics
import app.auth.AuthService
import app.auth.CredentialsSpec
import app.auth.ServiceConfig
import app.auth.ServiceUrls
import app.bluetooth.Dispatcher
import app.bluetooth.ScanFilter2
import app.bluetooth.ScanHandle
import app.bluetooth.ScanOperation
import app.bluetooth.Scanner
import app.core.LocationFix
import app.core.StateHolder
import app.payment.TestTexts
import app.readermodel.createReaderStateMachine
import app.scheduler.Scheduler
import app.session.SessionManager
import app.state2.MutableStateFlow
import app.storage2.Storage
import app.transaction.ReaderModule
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.StateMachine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.payment.PaymentBackendStandIn
import standin.reader.StandInReader
import standin.signin.SignInServer
import java.util.concurrent.TimeUnit
import testing.backendNetworkMonitor
import testing.testUserAgent
import testing.waitFor

/**
 * Reader store engine: the store made by ReaderStore.createStore restores the signed-in
 * account's saved reader and connects it (a Datecs V1 reader: ActionProcessor over the stand-in
 * reader's SPP link), keeps a newly paired reader in the reader table, and forgets one.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The supported-reader list is set before the server starts, so it is in place before any user
     * logs in.
     */
    private val signIn = SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
    private val backend = PaymentBackendStandIn().start()
    /**
     * One reader per address; the scanner hands out each reader's SPP device by that address.
     */
    private val readers = mapOf(SAVED to StandInReader(), PAIRED to StandInReader())

    @After
    fun tearDown() {
        readers.values.forEach { it.close() }
        // Clearing the property stops the sign-in URL from carrying over into later tests in the
        // same JVM.
        backend.shutdown(); signIn.shutdown(); System.clearProperty(ServiceUrls.SERVER_PROPERTY)
    }

    @Test
    fun theAccountsSavedReaderIsRestoredAndConnectedAPairedOneKeptAndAForgottenOneRemoved() {
        standin.keystore.AndroidKeyStoreStandIn.install()
        // Seeded under userAgent.productName, the same userAgent that createStore is given, so
        // that restoring can find the saved reader.
        val readerTable = Storage.schema.create(context, userAgent.productName).readerTable
        readerTable.put(SAVED, device(SAVED))
        val auth = authService()
        val store = ReaderStore.createStore(context, scanner, backendNetworkMonitor(context, backend), userAgent, auth, Analytics.getInstance(context),
            TestTexts(), SessionManager.create(), stateHolder)

        store.dispatch(ReaderStore.Action.Start)
        signInTo(auth)
        // Nothing is expected to be restored before signInTo has logged in and synced.
        waitFor { store.state.value is ReaderStore.State.HasReaders }
        assertEquals(listOf(SAVED), (store.state.value as ReaderStore.State.HasReaders).readers.map { it.key })
        // The restored reader's machine connects to it and asks for its information.
        waitFor { readers.getValue(SAVED).received.isNotEmpty() }
        assertEquals(257, readers.getValue(SAVED).received.first())

        // The paired reader's machine is built by the test through machine, not by the store.
        store.dispatch(ReaderStore.Action.Save(PAIRED, device(PAIRED), machine(PAIRED)))
        waitFor { readerTable.contains(PAIRED) }
        // The newly saved reader is appended after the restored one.
        assertEquals(listOf(SAVED, PAIRED), (store.state.value as ReaderStore.State.HasReaders).readers.map { it.key })

        store.dispatch(ReaderStore.Action.Forget(SAVED))
        waitFor { !readerTable.contains(SAVED) }
        assertEquals(listOf(PAIRED), (store.state.value as ReaderStore.State.HasReaders).readers.map { it.key })
    }

    /**
     * Builds the machine with createReaderStateMachine over a ReaderModule, the shared scanner,
     * the address, and a V1 device for that address.
     */
    private fun machine(address: String): StateMachine =
        createReaderStateMachine(StateMachine.COMPANION, ReaderModule.FACTORY.create(context, Analytics.getInstance(context),
            SessionManager.create(), Scheduler.create()), scanner, address, device(address))

    private fun device(address: String) = Device(DatecsVersion.DatecsV1, address, DeviceColor.Unknown, "SN-$address",
        ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null))

    /** The phone's Bluetooth as the readers' machines use it: each reader's SPP device by its address. */
    private val scanner = object : Scanner {
        override val state = MutableStateFlow.create<Scanner.State?>(Scanner.State.Stopped)
        // connect and startScan do nothing and return null; the test expects the readers to be
        // reached through openSession.
        override fun connect(device: Dispatcher?, timeout: Long, unit: TimeUnit?): ScanOperation? = null
        // A null or unknown brand finds no reader, so the call returns null before brand!! is ever
        // evaluated.
        override fun openSession(brand: String?, model: Int): Dispatcher? = readers[brand]?.sppDevice(brand!!)
        override fun startScan(filter: ScanFilter2): ScanHandle? = null
        override fun start() = Unit
        override fun stop() = Unit
    }

    private fun authService(): AuthService {
        // Set before HOLDER.init, which points the auth service at the local sign-in server.
        System.setProperty(ServiceUrls.SERVER_PROPERTY, signIn.url)
        AuthService.HOLDER.init(AuthService.AuthConfig.FACTORY.newBuilder().withContext(context).withAppName("test")
            .withEnvironment(ServiceConfig("test")).withRedirectUrl("examplehost://oauth/callback").build())
        return AuthService.HOLDER.getInstance()
    }

    private fun signInTo(auth: AuthService) {
        var loggedIn: Any? = null
        // Logs in as the sign-in server's first user; the callback's argument is checked only for
        // being non-null.
        auth.loginAsync(CredentialsSpec(signIn.users[0].email, signIn.users[0].password)) { loggedIn = it }
        waitFor { loggedIn != null }
        var synced: Any? = null
        // The config sync is also awaited before the test goes on to check the store's state.
        auth.syncUserConfig(true) { synced = it }
        waitFor { synced != null }
    }

    private val userAgent = testUserAgent()

    private val stateHolder = object : StateHolder {
        override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Failed)
        override val config = LocationFix(13.4, 52.5, 10.0)
    }

    private companion object {
        /**
         * Each address is both the key into readers and the brand that the scanner's openSession
         * receives.
         */
        const val SAVED = "00:11:22:33:44:01"
        const val PAIRED = "00:11:22:33:44:02"
    }
}
