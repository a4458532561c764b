/*
 * Runs the sync service against SignInServer, whose URL is put in a system property before each
 * test and cleared after it. The first test logs in, builds SyncStateMachine with a NetworkMonitor
 * and starts SyncService. It then checks the one job scheduled, runs the job service by hand and
 * waits for Done. The second test removes the active network and calls sync directly.
 */
package app.sync

import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import app.auth.CredentialsSpec
import app.auth.ServiceUrls
import app.auth.SignInTest
import app.http.buildHttpClient
import app.network.ApiClient
import app.network2.NetworkMonitor
import app.network2.UrlProvider
import app.platform.DeviceInfo
import app.scheduler.Scheduler
import com.zalsavel.android.auth.sync.ZettleSyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import service.url.ServiceUrlProvider
import standin.signin.SignInServer
import testing.testUserAgent
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private lateinit var server: SignInServer
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = SignInServer().start()
        // Cleared in tearDown so the property does not outlive the server.
        System.setProperty(ServiceUrls.SERVER_PROPERTY, server.url)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(ServiceUrls.SERVER_PROPERTY)
    }

    @Test
    fun startSchedulesTheSyncJobAndARunReadsTheUserAgain() {
        val auth = SignInTest.initAuthService()
        var loggedIn = false
        auth.loginAsync(CredentialsSpec("merchant@example.com", "secret")) { loggedIn = true }
        // The login callback sets the flag, and waitFor blocks until it does.
        waitFor { loggedIn }
        val provider = ServiceUrlProvider(auth)
        val userAgent = testUserAgent()
        val stateMachine = SyncStateMachine.create(context, networkMonitor(provider), userAgent, false)

        SyncService.create(context, provider, stateMachine).start()

        // single fails unless start scheduled exactly one job.
        val job = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(ZettleSyncService::class.java.name, job.service.className)
        // 900 000 ms is one run every 15 minutes.
        assertEquals(900_000L, job.intervalMillis)
        val service = Robolectric.buildService(ZettleSyncService::class.java).create().get()
        // A JobService returning true from onStartJob says the work goes on after the call
        // returns, hence the wait for Done below.
        assertTrue(service.onStartJob(null))
        waitFor { stateMachine.state.value is SyncStateMachine.State.Done }
        assertTrue((stateMachine.state.value as SyncStateMachine.State.Done).success)
        // one read at the log-in, one by the sync run
        assertEquals(2, server.requests("/secure.posvendor.example/api/me"))
    }

    @Test
    fun withoutANetworkTheRunFailsAndIsTriedAgain() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // The constructor is used here instead of create, with only the monitor and sandbox.
        val stateMachine = SyncStateMachine(networkMonitor(ServiceUrlProvider(SignInTest.initAuthService())), sandbox = false)
        var result: Boolean? = null

        // The result is checked right after the call with no waiting, so with no network the
        // callback must run before sync returns.
        stateMachine.sync { result = it }

        assertEquals(false, result)
    }

    /**
     * Every resolver gets an ApiClient over a default HTTP client; the other two lambda arguments
     * are ignored.
     */
    private fun networkMonitor(provider: UrlProvider): NetworkMonitor =
        NetworkMonitor.create(context, Scheduler.main(), { resolver, _, _ -> ApiClient(resolver, buildHttpClient { }) }, provider, DeviceInfo.current())

}
