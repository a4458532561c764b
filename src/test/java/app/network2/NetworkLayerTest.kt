/*
 * Checks the API channel that NetworkMonitor hands out, against a MockWebServer whose base URL is
 * put in a system property before each test and removed after it. Callback results, either a
 * response or an IOException, go into one blocking queue, so the test thread can wait up to ten
 * seconds for each asynchronous answer. One test checks the request line and body the server
 * receives. The other checks that an HTTP error still arrives as a response, while an unreachable
 * server arrives as a failure.
 */
package app.network2

import android.content.Context
import app.auth.ServiceUrls
import app.auth.SignInTest
import app.http.buildHttpClient
import app.network.ApiClient
import app.platform.DeviceInfo
import app.scheduler.Scheduler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import service.url.ServiceUrlProvider
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {

    private val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds successful responses and IOExceptions together in arrival order, so each test casts
     * whatever poll returns to the type it expects.
     */
    private val answers = LinkedBlockingQueue<Any>()
    private val callback = object : CommandOptions.Callback {
        override fun onResponse(response: CommandOptions.Response) {
            answers += response
        }

        override fun onFailure(e: IOException) {
            answers += e
        }
    }

    @Before
    fun setUp() {
        server.start()
        // The key is the server property with an ".API" suffix. It is set before any test builds
        // its monitor, and the request line asserted below shows that calls then reach the mock
        // server.
        System.setProperty(ServiceUrls.SERVER_PROPERTY + ".API", server.url("/").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(ServiceUrls.SERVER_PROPERTY + ".API")
    }

    @Test
    fun aBackendCallGoesToItsServiceThroughTheApiChannel() {
        server.enqueue(MockResponse().setBody("""{"status":200}"""))

        monitor().connectApi().send("v1/ping", """{"a":1}""", callback)

        val response = answers.poll(10, TimeUnit.SECONDS) as CommandOptions.Response
        assertEquals(200, response.code)
        assertEquals("""{"status":200}""", response.body)
        val request = server.takeRequest()
        // The request line shows that send goes out as POST, to a service-specific path prefix
        // plus the api segment rather than to the bare "v1/ping".
        assertEquals("POST /secure.posvendor.example/api/v1/ping HTTP/1.1", request.requestLine)
        assertEquals("""{"a":1}""", request.body.readUtf8())
    }

    @Test
    fun aServerErrorIsAnsweredAndNoNetworkFails() {
        server.enqueue(MockResponse().setResponseCode(503).setBody("down"))
        val api = monitor().connectApi()

        api.postText("v1/ping", "{}", callback)
        val response = answers.poll(10, TimeUnit.SECONDS) as CommandOptions.Response
        // Shutting the server down between the two calls makes the second postText fail to
        // connect, so its answer is an IOException rather than a response.
        server.shutdown()
        api.postText("v1/ping", "{}", callback)

        // A 503 still comes through onResponse with its body; only the lost connection counts as a
        // failure.
        assertEquals(503 to "down", response.code to response.body)
        assertTrue(answers.poll(10, TimeUnit.SECONDS) is IOException)
    }

    /**
     * Builds a fresh monitor on each call. Its API client factory ignores its last two arguments
     * and wraps the resolver it is given in a default HTTP client.
     */
    private fun monitor(): NetworkMonitor = NetworkMonitor.create(
        context,
        Scheduler.main(),
        { resolver, _, _ -> ApiClient(resolver, buildHttpClient { }) },
        ServiceUrlProvider(SignInTest.initAuthService()),
        DeviceInfo.current()
    )
}
