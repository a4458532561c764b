// Stand-in for the analytics endpoint (the TRACKING service), for tests and the example host,
// served by OkHttp's MockWebServer on this machine. It takes the SDK's uploads
// (POST <any prefix>/events and /metrics, body {"app": {...}, "events": [...]}), checks their
// shape, keeps every event with the app info it came with, and lists them back on
// GET <prefix>/events or /metrics. The SDK reaches it through the setting
// app.auth.ServiceUrls.SERVER_PROPERTY (or "<that>.TRACKING"), which puts the service host in the
// path: /tracking.posvendor.example/events.
package standin.analytics

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsServer : Closeable {

    /** One kept event: the path it was posted to ("events" or "metrics"), the app info and the event. */
    class Received(val kind: String, val app: JSONObject, val event: JSONObject)

    val received = CopyOnWriteArrayList<Received>()

    /** While > 0, each upload is refused with 503 (and the count goes down by one). */
    @Volatile
    var failNext = 0

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        start(java.net.InetAddress.getLoopbackAddress(), 0)
    }

    /** The base URL to give the SDK's server setting. */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    val requestCount: Int get() = server.requestCount

    fun events(kind: String = "events") = received.filter { it.kind == kind }.map { it.event }

    private fun answer(request: RecordedRequest): MockResponse {
        val kind = request.requestUrl?.pathSegments?.lastOrNull()
        if (kind != "events" && kind != "metrics") return MockResponse().setResponseCode(404)
        if (request.method == "GET") {
            return json(200, JSONObject().put("events", JSONArray(events(kind))))
        }
        if (request.method != "POST") return MockResponse().setResponseCode(405)
        if (failNext > 0) {
            failNext--
            return MockResponse().setResponseCode(503)
        }
        val batch = try {
            val body = JSONObject(request.body.readUtf8())
            body.getJSONObject("app") to body.getJSONArray("events")
        } catch (e: JSONException) {
            return json(400, JSONObject().put("error", e.message))
        }
        val (app, events) = batch
        val kept = (0 until events.length()).map {
            events.optJSONObject(it) ?: return json(400, JSONObject().put("error", "event $it is not an object"))
        }
        kept.forEach { received += Received(kind, app, it) }
        return json(202, JSONObject().put("accepted", events.length()))
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    override fun close() = server.shutdown()
}
