/*
 * Tests the payment configuration manager made by PaymentSession.Factory. The manager fetches the
 * configuration from a local backend server for the current account, caches it as payment.config
 * in the files directory, and moves through states such as Loading, WaitingForRetry and
 * HasConfiguration. Fetching and cache writing happen off the test thread, so the helpers poll
 * session.state and the cache file while idling the main looper. setUp fixes the backend's JSON
 * answer and deletes the cache, so each test begins with a fetch; tearDown stops the server. The
 * last test calls reduce directly on hand-made states to check transitions without any network.
 */
package app.payment3

import android.content.Context
import android.os.Looper
import app.payment.AmountType
import app.payment3.PaymentSession.State
import app.state2.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.payment.PaymentBackendStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import testing.backendNetworkMonitor
import testing.testAccount
import testing.testUserAgent

/**
 * The merchant's payment configuration is fetched from the payment backend stand-in
 * ("cardpayment/getconfig") by PaymentConfigurationManagerImpl, built by PaymentSession.Factory,
 * and cached in the files directory.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentConfigFetchTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Started anew in setUp for each test. configRequests holds the config requests it recorded,
     * each readable as JSON.
     */
    private lateinit var backend: PaymentBackendStandIn
    private val cacheDir get() = context.filesDir

    @Before
    fun setUp() {
        backend = PaymentBackendStandIn().start()
        // Installments from 1000 with options 3, 6 and 12, plus a total-amount gratuity; the first
        // test expects these as allocation total 1000, shares 3, 6, 12 and AmountType.Total.
        backend.paymentConfig = JSONObject()
            .put("ACCOUNT_TYPE_SELECTION", true)
            .put("INSTALLMENT_CONFIG", JSONObject().put("MIN_AMOUNT", 1000).put("OPTIONS", JSONArray(listOf(3, 6, 12))))
            .put("GRATUITY_TYPE", "TOTAL_AMOUNT")
            .put("GRATUITY_MIN_PA_VERSION", "1.2.3")
            .put("GRATUITY_CURRENCY_EXPONENT", "02")
        // Removes any cache left by an earlier test, which would otherwise answer without a
        // request.
        File(cacheDir, "payment.config").delete()
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun theConfigurationIsFetchedForTheAccountAndCached() {
        val session = PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount()))

        val state = awaitConfig(session)

        val config = state.config
        assertEquals("EUR", config.currency.currencyCode)
        assertEquals(100L to 50_000L, config.items.single().let { it.minAmount to it.maxAmount })
        assertTrue(config.offlineEnabled)
        assertEquals(1000L, config.allocation!!.total)
        assertArrayEquals(intArrayOf(3, 6, 12), config.allocation!!.shares)
        assertEquals(AmountType.Total, config.gratuity!!.type)
        assertEquals("1.2.3", config.gratuity!!.label)
        // 25 when the account sets no gratuity limit; a later test shows an account limit of 15
        // replacing it.
        assertEquals(25, config.gratuity!!.percent)
        // The request carries the user agent that was given to the factory.
        assertEquals("test-agent", backend.configRequests.single().getString("USER_AGENT"))
        // The cache is written asynchronously, so awaitCache polls until the file is non-empty.
        assertTrue(awaitCache().length() > 0)

        // A second session for the same account reads the cache and asks the backend nothing.
        val cached = awaitConfig(PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount())))
        assertEquals(listOf(3, 6, 12), cached.config.allocation!!.shares.toList())
        // Still one request: the second session's configuration came from the cache.
        assertEquals(1, backend.configRequests.size)
    }

    @Test
    fun anotherAccountDoesNotUseTheCachedConfiguration() {
        awaitConfig(PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount())))
        // Later fetches get an empty answer, so a configuration without allocation or gratuity
        // proves the second account fetched instead of reading the first account's cache.
        backend.paymentConfig = JSONObject()

        val other = awaitConfig(PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount(email = "b@shop.example"))))

        assertEquals(2, backend.configRequests.size)
        assertNull(other.config.allocation)
        assertNull(other.config.gratuity)
    }

    @Test
    fun aFailedFetchIsRetriedAfterTenSeconds() {
        // Config requests fail with status 500 until this is cleared. The emptiness check below
        // shows that the failed request is not kept in configRequests.
        backend.failWith = 500
        val session = PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount()))
        val waiting = await(session) { it is State.WaitingForRetry }
        backend.failWith = null

        // Nine simulated seconds fall short of the ten-second retry, so the state must still be
        // WaitingForRetry. The real half-second sleep gives any background fetch time to show up
        // in configRequests.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS)
        Thread.sleep(500)
        assertTrue(session.state.value is State.WaitingForRetry)
        assertTrue(waiting is State.WaitingForRetry)
        assertTrue(backend.configRequests.isEmpty())

        // The tenth second fires the retry, which now succeeds because the failure was cleared.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val state = awaitConfig(session)
        assertEquals(AmountType.Total, state.config.gratuity!!.type)
    }

    @Test
    fun theMerchantsGratuityLimitAndUnknownGratuityTypes() {
        // An account gratuity limit of "15" lowers the percent from 25 to 15.
        val limited = awaitConfig(PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount(gratuityLimit = "15"))))
        assertEquals(15, limited.config.gratuity!!.percent)

        // This is the same account, so the cache is deleted to force a new fetch under the new
        // limit.
        awaitCache().delete()
        val unreadable = awaitConfig(PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount(gratuityLimit = "15%"))))
        // A limit of "15%" is not taken, and the default of 25 remains.
        assertEquals(25, unreadable.config.gratuity!!.percent)

        awaitCache().delete()
        // An unrecognised gratuity type leaves the configuration with no gratuity at all.
        backend.paymentConfig.put("GRATUITY_TYPE", "PERCENT")
        val unknown = awaitConfig(PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount())))
        assertNull(unknown.config.gratuity)
    }

    @Test
    fun withoutNetworkTheAccountWaitsAndLogoutDropsIt() {
        // The cast gives access to reduce, which is called here directly on hand-made states and
        // actions.
        val manager = PaymentSession.Factory(userAgent, configSource, cacheDir, backendNetworkMonitor(context, backend), MutableStateFlow.create(testAccount())) as PaymentConfigurationManagerImpl
        val user = testAccount()
        val offline = State.Offline
        // Offline plus a signed-in user gives WaitingForNetwork; coming online then gives Loading.
        val waiting = manager.reduce(offline, PaymentConfigurationManagerImpl.Action.UserUpdate(user))
        assertTrue(waiting is State.WaitingForNetwork)
        val loading = manager.reduce(waiting, PaymentConfigurationManagerImpl.Action.IsOnline)
        assertTrue(loading is State.Loading)
        // Going offline while loading falls back to WaitingForNetwork; the check compares class,
        // not instance.
        assertSame(State.WaitingForNetwork::class.java, manager.reduce(loading, PaymentConfigurationManagerImpl.Action.IsOffline).javaClass)
        // Logout while loading gives the single NoConfiguration state.
        assertSame(State.NoConfiguration, manager.reduce(loading, PaymentConfigurationManagerImpl.Action.UserLogout))
        // A failure for an account that is no longer loading is ignored.
        assertSame(loading, manager.reduce(loading, PaymentConfigurationManagerImpl.Action.RequestFailed(testAccount())))
    }

    /** The cache is written on the manager's thread right after the state changes. */
    private fun awaitCache(): File {
        // The same file name that setUp deletes.
        val file = File(cacheDir, "payment.config")
        val deadline = System.currentTimeMillis() + 10_000
        // Waits at most 10 seconds for a non-empty file. On timeout the file is returned anyway
        // and the caller's assertion fails.
        while (file.length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return file
    }

    private fun awaitConfig(session: PaymentSession) = await(session) { it is State.HasConfiguration } as State.HasConfiguration

    private fun await(session: PaymentSession, condition: (State) -> Boolean): State {
        // A 30-second limit. Each round idles the main looper so posted work, such as the retry
        // timer, can run, then checks the condition and sleeps 20 ms.
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30)
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Read under the flow's lock, which its change listener (the retry timer) holds while it runs.
            val state = synchronized(session.state) { session.state.value }
            if (condition(state)) return state
            Thread.sleep(20)
        }
        // Reports the last state seen, so a hang shows where the manager stopped.
        throw AssertionError("state stays ${session.state.value}")
    }

    private val configSource = object : app.config.ConfigSource {
        // Any call to fetch throws, so a test that reached it would fail.
        override fun fetch(forceRefresh: Boolean) = throw UnsupportedOperationException()

        override fun updateUrl(url: app.http.HttpUrl) = Unit
    }

    private val userAgent = testUserAgent("test-agent")
}
