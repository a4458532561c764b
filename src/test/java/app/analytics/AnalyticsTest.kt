/*
 * Checks that analytics events are held back and uploaded to a local AnalyticsServer, running
 * under Robolectric. Each test builds an Analytics through builder(), feeds it events, and waits
 * on the server's counters and received requests. With a one-hour interval nothing is sent until
 * the test starts AnalyticsService by hand. A zero interval or debug mode sends at once. tearDown
 * closes the server after each test. The last test instead takes its URLs from a system property,
 * which it sets and clears around itself.
 */
package app.analytics

import android.app.job.JobScheduler
import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.core.UserAgentInfo
import app.network2.ServiceRequest
import app.network2.UrlProvider
import app.network2.UrlResolver
import com.zalsavel.payments.android.analytics.AnalyticsJobService
import com.zalsavel.payments.android.analytics.AnalyticsService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.analytics.AnalyticsServer
import java.util.concurrent.TimeUnit
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server and
     * its own counters.
     */
    private val server = AnalyticsServer()

    /** The TRACKING service at the stand-in, as the server setting gives it. */
    private val environment = object : UrlProvider {
        // The ServiceRequest is ignored, so every service resolves under the same server prefix.
        // invalidate has nothing to reset because the URL never changes.
        override fun get(service: ServiceRequest) = object : UrlResolver {
            override fun resolve(path: String) = "${server.baseUrl}/tracking.posvendor.example/$path"
            override fun invalidate() {}
        }
    }

    /**
     * getProductName must stay "device-1", because the first test reads it back as the uploaded
     * deviceId.
     */
    private val userAgentInfo = object : UserAgentInfo {
        override fun getUserAgent() = "PaymentsSDK/1.30.1"
        override fun getAppVersion() = "2.0"
        override fun getProductName() = "device-1"
        override fun getSdkVersion() = "1.30.1"
        override fun getAppPackage() = "com.example.host"
    }

    @After
    fun tearDown() = server.close()

    /**
     * Both outputs get the same URL provider and user agent, so everything they send reaches the
     * one server.
     */
    private fun builder() = Analytics.Builder(context)
        .add(AnalyticsBackend.create(environment, userAgentInfo))
        .add(AnalyticsSink.create(environment, userAgentInfo))

    /**
     * Each event carries the data {"amount": 100}, which the first test reads back from the
     * upload.
     */
    private fun event(name: String) = AnalyticsEvent("Payments", "Card", "Background", name, JSONObject().put("amount", 100))

    @Test
    fun eventsAreQueuedUntilTheServiceRunsThenUploaded() {
        val analytics = builder().setInterval(1, TimeUnit.HOURS).build()
        analytics.track(event("ViewedPresentCard"))
        // The test expects durationMs 3500, which is 4500 minus 1000, so the two longs act as the
        // start and end times.
        analytics.send(TimedEvent(TimedOperation.CardPayment("V2"), 1000L, 4500L, EventResult.Failure("BackendError")))
        // The pause gives an upload that was sent too early time to reach the server before the
        // zero count is checked.
        Thread.sleep(200)
        assertEquals("nothing is sent before the interval", 0, server.requestCount)

        // build() started the service with the interval; it runs the upload and schedules the job.
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(AnalyticsService::class.java.name, started.component!!.className)
        // The interval travels in milliseconds: one hour is 3,600,000. A default of -1 makes a
        // missing extra fail the check.
        assertEquals(TimeUnit.HOURS.toMillis(1), started.getLongExtra("KEY_EXTRA_INTERVAL_MS", -1))
        // Robolectric does not run a started service on its own, so the test creates it and
        // delivers the start command itself.
        val controller = Robolectric.buildService(AnalyticsService::class.java, started).create().startCommand(0, 1)
        // The test also waits for the service to stop itself, so that the job checks below run
        // after its work is done.
        waitFor { server.received.size == 2 && shadowOf(controller.get()).isStoppedBySelf }

        val uploaded = server.events("events").single()
        assertEquals("ViewedPresentCard", uploaded.getString("name"))
        assertEquals(100, uploaded.getJSONObject("data").getInt("amount"))
        assertEquals("device-1", server.received[0].app.getString("deviceId"))
        val metric = server.events("metrics").single()
        assertEquals(3500L, metric.getLong("durationMs"))
        assertEquals("BackendError", metric.getString("reason"))

        // single() fails if the service scheduled no job, or more than one.
        val job = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(AnalyticsJobService::class.java.name, job.service.className)
        assertEquals(TimeUnit.HOURS.toMillis(1), job.intervalMillis)
    }

    @Test
    fun zeroIntervalUploadsEachEventAtOnce() {
        val analytics = builder().setInterval(0, TimeUnit.HOURS).build()
        analytics.loginStarted()
        // The test waits for each upload before sending the next event, which shows that every
        // event is sent alone and not batched.
        waitFor { server.received.size == 1 }
        analytics.loginSucceeded()
        waitFor { server.received.size == 2 }
        assertEquals(listOf("StartedLogin", "CompletedLogin"), server.events().map { it.getString("name") })
    }

    @Test
    fun debugUploadsAtOnceWhateverTheInterval() {
        // enableDebug makes the upload immediate even though the interval is one hour.
        val analytics = builder().setInterval(1, TimeUnit.HOURS).enableDebug().build()
        analytics.log(ReaderEvent.Action.BuyReaderClicked)
        waitFor { server.received.size == 1 }
        // The action BuyReaderClicked is uploaded under the name "ClickedBuyReader".
        assertEquals("ClickedBuyReader", server.events().single().getString("name"))
    }

    @Test
    fun aRefusedUploadKeepsItsEventsForTheNextOne() {
        // The server refuses one request, and the test then expects received to stay empty while
        // requestCount becomes 1.
        server.failNext = 1
        val analytics = builder().setInterval(0, TimeUnit.HOURS).build()
        analytics.track(event("First"))
        // Waiting for Idle ensures the refused attempt is over, so tracking the second event
        // starts a new upload.
        waitFor { server.requestCount == 1 && analytics.state.value is Analytics.State.Idle }
        assertTrue(server.received.isEmpty())

        analytics.track(event("Second"))
        waitFor { server.received.size == 2 }
        // The pause lets any extra upload arrive, so the exact list below would show a duplicate
        // or a missing event.
        Thread.sleep(100)
        assertEquals(listOf("First", "Second"), server.events().map { it.getString("name") })
    }

    @Test
    fun theServerSettingPointsTheSignedInEnvironmentsTrackingServiceAtTheEndpoint() {
        // The property key is SERVER_PROPERTY followed by ".TRACKING". The environment from
        // ConfigFactory resolves the tracking URL through it.
        val setting = app.auth.ServiceUrls.SERVER_PROPERTY + ".TRACKING"
        System.setProperty(setting, server.baseUrl)
        try {
            // initAuthService resets the AuthService singleton, so this environment is built fresh
            // from the property set above.
            val environment = app.state.ConfigFactory.environment(app.auth.SignInTest.initAuthService())
            val analytics = Analytics.Builder(context).add(AnalyticsBackend.create(environment, userAgentInfo))
                .setInterval(0, TimeUnit.HOURS).build()
            analytics.verifyStarted()
            waitFor { server.received.size == 1 }
            assertEquals("StartedVerify", server.events().single().getString("name"))
        } finally {
            // The property is cleared in finally, so later tests resolve URLs without it even when
            // an assertion fails.
            System.clearProperty(setting)
        }
    }
}
