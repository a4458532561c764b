/*
 * Drives a websocket client end to end against a local MockWebServer whose upgrade listener
 * records every frame the client sends and answers each one with two messages, an OK to the
 * subscription and a confirmed state change. The test dispatches actions on the client and follows
 * its state through a listener that appends each state's string form. Listener callbacks run on
 * the main looper, so runMainUntil pumps that looper until the expected sequence appears. Start
 * has to reach Ready before the subscribe is sent, and Stop ends in Closed.
 */
package app.model

import android.os.Looper
import app.model.QrcClient.ClientAction
import app.model.QrcClient.SubscribeCommand
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.StateListener
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QrcSocketClientTest {

    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Polls the condition for at most five seconds, idling the Robolectric main looper between 10
     * ms sleeps so queued listener calls run. It returns quietly on timeout and leaves the
     * assertions to fail. The last idle drains callbacks posted after the condition turned true.
     */
    private fun runMainUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun subscribesOnceReadyAndExposesEachServerEvent() {
        val received = LinkedBlockingQueue<String>()
        // Each client frame triggers two server messages, so one subscribe yields two Event
        // states, each followed by a return to Ready.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                received += text
                webSocket.send("""{"status":"OK","respondingTo":"SUBSCRIBE","payload":{"qrcSessionUuid":"s-1"}}""")
                webSocket.send("""{"status":"CONFIRMED","respondingTo":"STATE_CHANGE"}""")
            }

            // Echoing the close lets the client's close handshake finish, so the state can reach
            // Closed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        val client = QrcActionMapper.createSocket(QrcClient.Defaults, UUID.randomUUID(), OkHttpClient(), Scheduler.main(), Logger2.create("QrcTest"))
        val seen = mutableListOf<String>()
        client.state.addListener(StateListener { seen += it.toString() }, Scheduler.main())

        client.dispatch(ClientAction.StartAction(server.url("/socket").toString()))
        runMainUntil { seen.lastOrNull() == "Ready" }
        client.dispatch(ClientAction.SendAction(SubscribeCommand.SubscribeRequest("s-1")))
        // The seven states are Initial, Opening and Ready, then Event and Ready twice, one pair
        // for each server reply.
        runMainUntil { seen.size >= 7 }

        // poll waits up to five seconds for the first recorded frame; a timeout gives null, and
        // the !! throws here.
        val subscribe = JSONObject(received.poll(5, TimeUnit.SECONDS)!!)
        assertEquals("SUBSCRIBE", subscribe.getString("action"))
        assertEquals("s-1", subscribe.getJSONObject("payload").getString("qrcSessionUuid"))
        assertEquals(listOf("Initial", "Opening", "Ready", "Event", "Ready", "Event", "Ready"), seen)

        client.dispatch(ClientAction.StopAction)
        runMainUntil { seen.last() == "Closed" }
        assertEquals("Closed", seen.last())
    }
}
