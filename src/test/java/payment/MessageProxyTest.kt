/*
 * Connects a SocketTransport to a loopback server and puts a MessageProxy on it, while the
 * accepted socket is driven directly with BlockProtocol as the terminal side. Messages travel as
 * the NepMessage fields text in ISO-8859-1. A PosResponse from the peer is answered with a
 * PosStatus that echoes its type and id, and queued for proxy.receive. proxy.send returns 1 only
 * when the peer's status reply carries GLOBAL_STATUS 1. close stops the proxy before closing the
 * transport and sockets.
 */
package payment

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import standins.nep.NepTerminalStandIn.SocketLink
import java.net.InetAddress
import java.net.ServerSocket

/** NEP messages through the message proxy to a peer speaking the block protocol. */
class MessageProxyTest {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * open2 connects before the accept below, so accept returns this connection.
     */
    private val transport = SocketTransport().apply { open2("127.0.0.1:${server.localPort}") }
    private val peerSocket = server.accept()
    private val peer = BlockProtocol(SocketLink(peerSocket))
    private val proxy = MessageProxy(transport, false)

    @After
    fun close() {
        proxy.stop()
        transport.close2()
        peerSocket.close(); server.close()
    }

    private fun message(vararg fields: Pair<String, String>) = NepMessage().apply { fields.forEach { setField(it.first, it.second) } }

    private fun peerReceives(): NepMessage {
        while (peerSocket.getInputStream().available() == 0) Thread.sleep(1)
        return NepMessage().apply { fields = String(peer.receive(2000)!!, Charsets.ISO_8859_1) }
    }

    private fun peerSends(message: NepMessage) = peer.send(message.fields.toByteArray(Charsets.ISO_8859_1), 4)

    @Test
    fun aResponseFromTheTerminalIsAcknowledgedAndQueued() {
        peerSends(message("MESSAGE_NAME" to "PosResponse", "MESSAGE_TYPE" to "Login", "MESSAGE_ID" to "7", "GLOBAL_STATUS" to "1"))

        val status = peerReceives()
        val queued = NepMessage()

        // receive returns 1 once a queued message is copied into queued.
        assertEquals(1, proxy.receive(queued, 2000))
        assertEquals("Login", queued.getField("MESSAGE_TYPE"))
        assertEquals(listOf("PosStatus", "Login", "7", "1"),
            listOf("MESSAGE_NAME", "MESSAGE_TYPE", "MESSAGE_ID", "GLOBAL_STATUS").map { status.getField(it) })
    }

    @Test
    fun aRequestIsSentOnlyWhenTheTerminalAcknowledgesIt() {
        // The TEXT value holds a newline, the same character that ends fields in the message text,
        // and has to arrive intact.
        val request = message("MESSAGE_NAME" to "PosRequest", "MESSAGE_TYPE" to "Login", "MESSAGE_ID" to "1", "TEXT" to "a\nb")
        // For each status a peer thread answers the request; "1" makes send return 1 and "4" makes
        // it return 0.
        val answers = listOf("1", "4").map { status ->
            val peerThread = Thread {
                val got = peerReceives()
                assertEquals("a\nb", got.getField("TEXT"))
                peerSends(message("MESSAGE_NAME" to "PosStatus", "MESSAGE_ID" to got.getField("MESSAGE_ID")!!, "GLOBAL_STATUS" to status))
            }.apply { start() }
            // join lets the next request start only after the peer has answered.
            proxy.send(request).also { peerThread.join() }
        }

        assertEquals(listOf(1, 0), answers)
    }
}
