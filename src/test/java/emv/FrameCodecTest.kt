/*
 * Covers the frame codec end to end: FrameBuilder builds a Frame, writeTo emits its bytes into a
 * ByteSink, and StreamFrameReader or Frame.FACTORY parses bytes back. A frame is a six-byte header
 * of class byte, two-byte command, status byte and length, then the payload and one check byte.
 * StreamFrameReader pulls ByteArrayViews from a ByteSource, has to rebuild frames that span reads,
 * and returns null once the source is empty. Payload entries are walked with the frame's keys
 * iterator.
 */
package emv

import app.bluetooth.ByteSink
import app.bluetooth.ByteSource
import app.core.ByteArrayView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class FrameCodecTest {

    private class Sink : ByteSink {
        val out = ByteArrayOutputStream()
        override fun write(data: ByteArrayView) {
            // Only the view's own length bytes are copied into the stream.
            out.write(data.copyOfRange(0, data.length))
        }
    }

    /** Hands the given chunks out one per read, then null. */
    private class Chunks(vararg chunks: ByteArray) : ByteSource {
        private val queue = ArrayDeque(chunks.toList())
        /**
         * removeFirstOrNull gives null once every chunk is handed out, which is how the reader
         * sees the end of the stream.
         */
        override fun read(): ByteArrayView? = queue.removeFirstOrNull()?.let {
            ByteArrayView.Companion.INSTANCE.createView(it, 0, it.size)
        }
        override fun close() {}
    }

    private fun encode(frame: Frame): ByteArray = Sink().also { frame.writeTo(it) }.out.toByteArray()

    @Test
    fun framesSurviveEncodeSplitStreamAndDecode() {
        val text = encodeTextBytes()
        val first = encode(FrameBuilder(7, 1281).setPayload(text).build())
        val second = encode(FrameBuilder(8, 259).setPayload(byteArrayOf(0, 1)).build())

        // header: class byte, command 1281 = 05 01, status 0, length; then payload and check byte
        assertEquals(listOf<Byte>(7, 5, 1, 0, 0, text.size.toByte()), first.take(6))
        // 6 header bytes + 11 bytes of "Insert card" + 1 check byte = 18.
        assertEquals(6 + text.size + 1, first.size)

        // The first chunk ends inside the first header, the second carries the rest of the first
        // frame and the whole second frame.
        val all = first + second
        // Splitting at 4 leaves the first chunk short of the six-byte header, so the reader must
        // keep a partial header until it knows the payload length.
        val reader = StreamFrameReader(Chunks(all.copyOfRange(0, 4), all.copyOfRange(4, all.size)))

        val a = reader.read()
        val b = reader.read()
        // A third read gives null: nothing is left over after both frames.
        assertNull(reader.read())

        assertEquals(1281, a.code)
        assertEquals(7.toShort(), a.classByte)
        assertEquals(text.toList(), a.byteList)
        assertTrue(a.isSigned)
        assertEquals(259, b.code)
        assertEquals(listOf<Byte>(0, 1), b.byteList)
        assertTrue(b.isSigned)
        assertFalse(b.isEmpty)
    }

    @Test
    fun aDamagedFrameFailsItsCheckByte() {
        val bytes = encode(FrameBuilder(1, 258).setPayload(byteArrayOf(1, 2, 3)).build())
        // The header takes bytes 0 to 5, so byte 7 is the second payload byte; changing it without
        // a new check byte makes isSigned false.
        bytes[7] = (bytes[7] + 1).toByte()
        val frame = Frame.FACTORY.create(bytes, 0, bytes.size)
        assertFalse(frame.isSigned)
    }

    @Test
    fun payloadTagsAreReadByNumberAndByEmvTag() {
        // C3 (serial, tag 3), then 9F12 (a two-byte EMV tag) holding "VISA"
        val payload = byteArrayOf(0xC3.toByte(), 4, 0, 0, 0x30, 0x39,
            0x9F.toByte(), 0x12, 4, 'V'.code.toByte(), 'I'.code.toByte(), 'S'.code.toByte(), 'A'.code.toByte())
        val frame = FrameBuilder(1, 257).setPayload(payload).build()
        val keys = frame.keys
        // The C3 entry is read through tag, giving 3, while the 9F12 entry below is read through
        // emvTag, giving the full two-byte value.
        val serial = keys.next()!!
        assertEquals(3L, serial.tag)
        assertEquals(listOf<Byte>(0, 0, 0x30, 0x39), serial.toList())
        val name = keys.next()!!
        assertEquals(0x9F12L, name.emvTag)
        assertEquals("VISA", name.toString(Charsets.US_ASCII))
        assertNull(keys.next())
    }

    @Test
    fun plainContainerWrapsTheFrame() {
        val frame = encode(FrameBuilder(2, 1029).setPayload(byteArrayOf(9)).build())
        val container = Sink().also { Message2.FACTORY.buildPlain(frame, 0, frame.size).writeTo(it) }.out.toByteArray()
        // A plain container has 0x11 at byte 0 and 0 at byte 1, the frame length at byte 5 and the
        // frame itself from byte 6.
        assertEquals(0x11.toByte(), container[0])
        assertEquals(0.toByte(), container[1])
        assertEquals(frame.size, container[5].toInt())
        assertArrayEquals(frame, container.copyOfRange(6, 6 + frame.size))
        // the container's own check byte covers header and payload
        assertTrue(Frame.FACTORY.create(container, 0, container.size).isSigned)
    }

    @Test
    fun aFrameInsideALargerBufferWritesOnlyItsOwnBytes() {
        val frame = encode(FrameBuilder(3, 1027).setPayload(byteArrayOf(4, 5)).build())
        val buffer = byteArrayOf(9, 9, 9) + frame + byteArrayOf(9)
        // Offset 3 and length frame.size pick the frame out of the 9 padding bytes on both sides;
        // encoding it must not pull in the padding.
        val inner = Frame.FACTORY.create(buffer, 3, frame.size)
        assertArrayEquals(frame, encode(inner))
        assertTrue(inner.isSigned)
    }

    private fun encodeTextBytes() = "Insert card".toByteArray(Charsets.US_ASCII)
}
