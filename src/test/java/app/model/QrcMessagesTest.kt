/*
 * Checks the QR-code socket messages in both directions: incoming JSON text is parsed with
 * parseIncoming and mapped to a QrcClient.ServerEvent by QrcActionMapper, and outgoing messages
 * are turned into JSON by serialize.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The socket protocol: statuses to events, and what the client sends. */
@RunWith(RobolectricTestRunner::class)
class QrcMessagesTest {
    /**
     * Null when either step yields nothing, so an unmatched message reads as null.
     */
    private fun event(text: String) = parseIncoming(text)?.let { QrcActionMapper.toAction(it) }

    @Test
    fun statusesNeedTheirRespondingToAndErrorsCarryTheirCode() {
        assertTrue(event("""{"status":"OK","respondingTo":"SUBSCRIBE","payload":{"qrcSessionUuid":"s"}}""") is QrcClient.ServerEvent.SubscribedEvent)
        assertSame(QrcClient.ServerEvent.ScannedEvent, event("""{"status":"CONFIRMED","respondingTo":"STATE_CHANGE"}"""))
        // PROCESSED answering SUBSCRIBE maps to no event: a status counts only with its expected
        // respondingTo.
        assertNull(event("""{"status":"PROCESSED","respondingTo":"SUBSCRIBE"}"""))
        assertEquals("ack", (event("""{"status":"COMPLETED","respondingTo":"STATE_CHANGE","payload":{"ack_url":"ack"}}""") as QrcClient.ServerEvent.CompletedEvent).socket)
        assertSame(QrcClient.ClientFailure.CaptureIssueFailure, (event("""{"status":"ERROR","payload":{"code":1011}}""") as QrcClient.ServerEvent.ErrorEvent).socket)
        // Codes other than 1011 fall back to Unknown carrying the code, shown as Unknown(403).
        assertEquals("Unknown(403)", (event("""{"status":"ERROR","payload":{"code":403}}""") as QrcClient.ServerEvent.ErrorEvent).socket.toString())
        assertSame(QrcClient.ClientFailure.CancelledFailure, (event("""{"status":"CANCELLED","respondingTo":"STATE_CHANGE"}""") as QrcClient.ServerEvent.ErrorEvent).socket)
        // TIMED_OUT needs no respondingTo.
        assertSame(QrcClient.ClientFailure.TimeoutFailure, (event("""{"status":"TIMED_OUT"}""") as QrcClient.ServerEvent.ErrorEvent).socket)
        // A PING action is read as Ping whatever its status.
        assertSame(IncomingMessage.Ping, parseIncoming("""{"action":"PING","status":"FAILED"}"""))
    }

    @Test
    fun subscribeAndPongAsTheServiceReadsThem() {
        val subscribe = serialize(QrcActionMapper.toSubscribeMessage(QrcClient.SubscribeCommand.SubscribeRequest("s1")))
        assertEquals("SUBSCRIBE", subscribe.getString("action"))
        assertEquals("s1", subscribe.getJSONObject("payload").getString("qrcSessionUuid"))
        assertEquals("PING", serialize(OutgoingMessage.Pong).getString("respondingTo"))
    }
}
