/*
 * Checks that a request sent through NetworkMonitor's API channel reaches a local MockWebServer,
 * and that the server's answer comes back to the callback. The channel runs over an OkHttp client
 * built with the SDK's interceptors and wrapped in SdkClient, and the URL comes from the test's
 * UrlProvider. send builds this whole chain fresh for each call, then spins the main looper until
 * the callback fires. The provider counts invalidate calls, so each test can check whether an
 * answer made the service's resolver move on.
 */
package app.payments

import android.os.Looper
import app.core.UserAgentInfo
import app.network2.CommandOptions
import app.network2.NetworkMonitor
import app.network2.ServiceRequest
import app.network2.UrlProvider
import app.network2.UrlResolver
import app.platform.DeviceInfo
import app.scheduler.Scheduler
import interceptors.UserAgentInfoInterceptor
import interceptors.UserAgentInterceptor
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.TimeUnit

/** initialize's network steps: the SDK's OkHttp client, SdkClient, NetworkMonitor's API channel. */
@RunWith(RobolectricTestRunner::class)
class SdkClientTest {

    /**
     * Bound to the loopback address on port 0, so each test instance gets its own free port;
     * tearDown shuts it down.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getLoopbackAddress(), 0) }
    /**
     * Incremented by every resolver's invalidate: a successful answer must leave it at 0, while
     * the 503 test expects 1.
     */
    private var invalidated = 0

    private val provider = object : UrlProvider {
        override fun get(service: ServiceRequest) = object : UrlResolver {
            // Prefixes the path with the lowercased service name, so the API service's "refunds"
            // becomes /api/refunds on the mock server.
            override fun resolve(path: String) = server.url("/${service.name.lowercase()}/$path").toString()
            override fun invalidate() { invalidated++ }
        }
    }

    private val userAgentInfo = object : UserAgentInfo {
        override fun getUserAgent() = "PaymentsSDK/1.30.1 (host 2.0)"
        override fun getAppVersion() = "2.0"
        override fun getProductName() = "device-1"
        override fun getSdkVersion() = "1.30.1"
        override fun getAppPackage() = "com.example.host"
    }

    @After
    fun tearDown() = server.shutdown()

    private fun send(json: String): CommandOptions.Response {
        // As initializeInternal builds it.
        val userAgentInterceptor = UserAgentInterceptor(userAgentInfo)
        // The same UserAgentInterceptor instance is registered both as a network interceptor and
        // as an application interceptor, followed by UserAgentInfoInterceptor; the headers the
        // first test asserts are expected from this chain.
        val client = OkHttpClient.Builder().addNetworkInterceptor(userAgentInterceptor).addInterceptor(userAgentInterceptor)
            .addInterceptor(UserAgentInfoInterceptor(userAgentInfo)).build()
        val monitor = NetworkMonitor.create(RuntimeEnvironment.getApplication(), Scheduler.background(), SdkClient(client), provider, DeviceInfo.current())
        var answer: CommandOptions.Response? = null
        // onFailure rethrows the IOException; if onResponse is never reached, answer stays null
        // and the !! below fails once the wait runs out.
        monitor.connectApi().send("refunds", json, object : CommandOptions.Callback {
            override fun onResponse(response: CommandOptions.Response) { answer = response }
            override fun onFailure(e: IOException) = throw e
        })
        // Polls for up to 5 s, idling the main looper every 10 ms so that callbacks posted to it
        // run.
        val end = System.currentTimeMillis() + 5000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer!!
    }

    @Test
    fun apiChannelPostsToTheServiceWithTheSdkHeaders() {
        server.enqueue(MockResponse().setBody("{\"ok\":true}"))
        val answer = send("{\"amount\":100}")

        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/refunds", request.path)
        assertEquals("{\"amount\":100}", request.body.readUtf8())
        assertEquals("PaymentsSDK/1.30.1 (host 2.0)", request.getHeader("User-Agent"))
        assertEquals("1.30.1", request.getHeader("X-Sdk-Version"))
        assertEquals("device-1", request.getHeader("X-Device-Id"))
        assertEquals(true, answer.isSuccessful)
        assertEquals("{\"ok\":true}", answer.body)
        assertEquals(0, invalidated)
    }

    @Test
    fun aServerErrorIsDeliveredAndMovesTheServiceOn() {
        server.enqueue(MockResponse().setResponseCode(503).setBody("down"))
        val answer = send("{}")

        assertEquals(503, answer.code)
        assertEquals("down", answer.body)
        // A 503 arrives through onResponse, not onFailure, with its code and body intact, and
        // invalidates the resolver exactly once.
        assertEquals(1, invalidated)
    }
}
