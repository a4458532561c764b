/*
 * Sends one request through an OkHttp client with UserAgentInterceptor and HeaderInterceptor to a
 * MockWebServer on loopback, then reads the recorded request to check the headers that arrived.
 * The server starts when the test instance is built and is shut down after each test.
 */
package interceptors

import app.core.UserAgentInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class HeaderInterceptorsTest {

    /**
     * Port 0 lets the system pick a free port, which server.url puts into the request URL.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getLoopbackAddress(), 0) }

    private val agent = object : UserAgentInfo {
        override fun getUserAgent() = "sdk-agent/1.0"
        override fun getAppVersion() = "1.0"
        override fun getProductName() = "sdk"
        override fun getSdkVersion() = "1.30.1"
        override fun getAppPackage() = "app.example"
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun requestCarriesUserAgentAndListedHeadersReplacingEarlierValues() {
        server.enqueue(MockResponse())
        val client = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(agent))
            .addInterceptor(HeaderInterceptor(listOf("X-Client" to "first", "X-Client" to "second", "X-Other" to "v")))
            .build()

        // The caller's own User-Agent is replaced by the one from UserAgentInfo.
        client.newCall(Request.Builder().url(server.url("/")).header("User-Agent", "caller").build()).execute().close()

        val recorded = server.takeRequest()
        assertEquals("sdk-agent/1.0", recorded.getHeader("User-Agent"))
        // When a name repeats in the list, the last value wins and only one header is sent.
        assertEquals(listOf("second"), recorded.headers.values("X-Client"))
        assertEquals("v", recorded.getHeader("X-Other"))
    }
}
