/*
 * Runs BlockProtocol between two connected loopback sockets. A sender thread sends through a
 * Recording transport that keeps a copy of each multi-byte frame, while the test thread receives
 * on the accepted socket. A 5000-byte message goes out as three frames, and a frame spoiled in
 * transit is refused and sent again before send returns 1.
 */
package payment

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import standins.nep.NepTerminalStandIn.SocketLink
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/** NEP block framing between two BlockProtocol ends over a loopback socket. */
class BlockProtocolTest {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * The client connects before accept is called; the backlog of one holds the pending
     * connection, so accept returns it at once.
     */
    private val left = Socket(InetAddress.getLoopbackAddress(), server.localPort)
    private val right = server.accept()
    private val sender = Executors.newSingleThreadExecutor()

    @After
    fun close() {
        sender.shutdownNow()
        left.close(); right.close(); server.close()
    }

    /** Records what is sent; can corrupt one byte of the next frame. */
    private class Recording(private val link: Transport) : Transport by link {
        val frames = mutableListOf<ByteArray>()
        var corruptNext = false

        override fun send2(data: ByteArray, length: Int): Int {
            val frame = data.copyOf(length)
            // Single-byte writes are left out, so frames counts only multi-byte frames.
            if (length > 1) frames += frame.copyOf()
            // Only a frame over 20 bytes is spoiled, once, after its copy is recorded, so frames
            // holds the bytes as meant.
            if (corruptNext && length > 20) { frame[12] = (frame[12] + 1).toByte(); corruptNext = false }
            return link.send2(frame, length)
        }
    }

    private fun receive(): ByteArray? {
        // Waits until the sender has written something before receive starts.
        while (right.getInputStream().available() == 0) Thread.sleep(1)
        return BlockProtocol(SocketLink(right)).receive(2000)
    }

    @Test
    fun aMessageOfThreeBlocksRoundTrips() {
        val payload = ByteArray(5000) { (it * 7).toByte() }
        val link = Recording(SocketLink(left))
        val sent = sender.submit<Int> { BlockProtocol(link).send(payload, 4) }

        val received = receive()

        assertEquals(1, sent.get())
        assertArrayEquals(payload, received)
        assertEquals(3, link.frames.size)
        val header = link.frames[0].copyOf(10).map { it.toInt() and 0xFF }
        // 4 is the value passed to send and 13 88 is 5000; 08 00 is 2048, so 5000 splits into
        // 2048, 2048 and 904, and the last frame is 904 bytes plus 6.
        assertEquals(listOf(2, 4, 0, 0, 0x13, 0x88, 0x08, 0x00, 0, 0), header)
        assertEquals(listOf(2, 0, 2), link.frames[2].copyOf(3).map { it.toInt() and 0xFF })
        assertEquals(904 + 6, link.frames[2].size)
    }

    @Test
    fun aBlockWithABadCrcIsRefusedAndSentAgain() {
        val payload = "MESSAGE_NAME=PosStatus\nGLOBAL_STATUS=1\n".toByteArray()
        val link = Recording(SocketLink(left)).apply { corruptNext = true }
        val sent = sender.submit<Int> { BlockProtocol(link).send(payload, 4) }

        val received = receive()

        assertEquals(1, sent.get())
        assertArrayEquals(payload, received)
        // Two frames are recorded: the spoiled one and its resend.
        assertEquals(2, link.frames.size)
    }
}
