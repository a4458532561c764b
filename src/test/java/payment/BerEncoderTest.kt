/*
 * Writes fields with BerEncoder's typed encode methods and reads them back as tag-and-data entries
 * by iterating the encoder, which parses its own buffer. The buffer is exposed, so a test can
 * shorten it to show that a field whose length runs past the end makes iteration throw
 * NoSuchElementException.
 */
package payment

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** BER-TLV fields encoded by BerEncoder come back, tag, length and value, from its iterator. */
class BerEncoderTest {

    @Test
    fun fieldsRoundTripThroughTheIterator() {
        val nested = BerEncoder().apply { encodeTextField(0xDF01, "inner") }
        val encoder = BerEncoder()
        encoder.encodeLongField(0x9F02, 1234L)
        encoder.encodeBooleanField(0xDF02, true)
        // 300 bytes is over 127, so this field takes the long-form BER length.
        encoder.encodeTextField(0xDF03, "x".repeat(300))
        encoder.encodeNestedField(0xFF04, nested)

        val fields = encoder.toList()

        assertEquals(listOf(0x9F02, 0xDF02, 0xDF03, 0xFF04), fields.map { it.start })
        // 1234 is stored as its decimal digits packed two per byte, 12 34, not as binary 0x04D2.
        assertArrayEquals(byteArrayOf(0x12, 0x34), fields[0].data)
        assertArrayEquals(byteArrayOf(1), fields[1].data)
        assertEquals("x".repeat(300), String(fields[2].data, Charsets.ISO_8859_1))
        val inner = fields[3].data
        assertEquals(nested.buffer.length, inner.size)
        // The nested data is the inner encoder's whole buffer; after the two-byte tag DF01 and one
        // length byte the text starts at offset 3.
        assertEquals("inner", String(inner.copyOfRange(3, inner.size), Charsets.ISO_8859_1))
    }

    @Test(expected = NoSuchElementException::class)
    fun aLengthPastTheEndIsRejected() {
        val encoder = BerEncoder()
        encoder.encodeTextField(0xDF03, "abc")
        encoder.buffer.length -= 1

        encoder.toList()
    }
}
