/*
 * Sends two JSON-RPC calls to a local HTTPS MockWebServer through the JsonRpcHttpClient that the
 * ReaderModuleCoreState scope builds. Checks the returned bodies, the TLS version, and the "Cube
 * Call Result" reader event logged for each call. A test module rebinds PythiaMonitoringLogger so
 * those events collect in a list.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities

import android.content.Context
import com.fenvevo.base.analytics.monitoring.LogType
import com.fenvevo.base.analytics.monitoring.PythiaLogEvent
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.TlsVersion
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.tls.LoopbackTls
import toothpick.Toothpick
import toothpick.config.Module

@RunWith(RobolectricTestRunner::class)
class JsonRpcHttpClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val events = CopyOnWriteArrayList<PythiaLogEvent>()

    @After
    fun tearDown() {
        server.shutdown()
        Toothpick.reset()
    }

    @Test
    fun callsGoOverTls12AndEachResultIsLogged() {
        LoopbackTls.trustByDefault()
        server.useHttps(LoopbackTls.serverCertificates.sslSocketFactory(), false)
        // Port 0 lets the system pick a free port, so the URL passed to init is read from the
        // server only after it starts.
        server.start(InetAddress.getByName("localhost"), 0)
        ReaderModuleCoreState.init(context, server.url("/cube").toString(), false)
        // Installed before the client is fetched, so the client gets the recording logger.
        // logEvent calls are dropped and only reader events are kept.
        Toothpick.openScope(ReaderModuleCoreState::class.java).installTestModules(object : Module() {
            init {
                bind(PythiaMonitoringLogger::class.java).toInstance(object : PythiaMonitoringLogger {
                    override fun logEvent(event: PythiaLogEvent) = Unit
                    override fun logReaderEvent(event: PythiaLogEvent) {
                        events += event
                    }
                })
            }
        })
        server.enqueue(MockResponse().setBody("""{"jsonrpc":"2.0","id":1,"result":{"serial":"R1"}}"""))
        // Responses are served in enqueue order: the first call gets a result, the second a
        // JSON-RPC error, both with HTTP 200.
        server.enqueue(MockResponse().setBody("""{"jsonrpc":"2.0","id":2,"error":{"code":-32601,"message":"Method not found"}}"""))
        val client = ReaderModuleCoreState.Instance().get(JsonRpcHttpClient::class.java)
        val url = server.url("/cube/rpc").toString()

        val result = client.call(url, JSONObject("""{"jsonrpc":"2.0","id":1,"method":"getReader"}"""))
        val error = client.call(url, JSONObject("""{"jsonrpc":"2.0","id":2,"method":"unknown"}"""))

        assertEquals("R1", result.getJSONObject("result").getString("serial"))
        assertEquals(-32601, error.getJSONObject("error").getInt("code"))
        // takeRequest returns the first request received, and its handshake records the negotiated
        // TLS version.
        assertEquals(TlsVersion.TLS_1_2, server.takeRequest().handshake!!.tlsVersion)
        // Destructuring takes the first two matching events in call order and throws if there are
        // fewer.
        val (ok, failed) = events.filter { it.message == "Cube Call Result" }
        assertEquals(LogType.INFO, ok.type)
        assertEquals(mapOf("method" to "getReader", "success" to "true", "http_status_code" to "200"),
            ok.tags.filterKeys { it in setOf("method", "success", "http_status_code") })
        assertEquals("cube", ok.tags["login_version"])
        assertEquals(LogType.ERROR, failed.type)
        // The JSON-RPC error code becomes the error reason, and the event is ERROR even though the
        // HTTP exchange succeeded.
        assertEquals("-32601", failed.tags["error_reason"])
    }
}
