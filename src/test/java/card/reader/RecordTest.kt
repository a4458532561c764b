/*
 * Tests Record templates read from JSON, where a hex string holds bracketed parameters that the
 * record's builder fills. A filled record must survive a Snapshot write and read. Parsing fails
 * with IOException on empty brackets, and building bytes fails on an unfilled parameter.
 */
package card.reader

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RecordTest {

    private val json = JSONObject("""{"HEX":"0A[AMOUNT]FF","PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":12}},"HAS_CHECKSUM":true}""")

    @Test
    fun templateFillsAmountAsPackedBcdAndSurvivesTheCache() {
        val record = Record.COMPANION.fromJson(json)
        val bytes = record.builder.addField("AMOUNT", ByteEncoder.COMPANION.create(12345)).toBytes()
        // AMOUNT has a fixed length of 12 digits, packed two per byte into 6 bytes. 12345 becomes
        // 000000012345, so 00 00 00 01 23 45 sits between the template's 0A and FF.
        assertArrayEquals(byteArrayOf(0x0A, 0, 0, 0, 0x01, 0x23, 0x45, 0xFF.toByte()), bytes)

        val out = ByteArrayOutputStream()
        Snapshot.COMPANION.create(listOf(record), "ctx").write(DataOutputStream(out))
        val back = Snapshot.COMPANION.read(DataInputStream(ByteArrayInputStream(out.toByteArray())))
        assertEquals("ctx", back.context)
        // The entry read back keeps its template, so setTag refills it: 7 becomes 00 00 00 00 00
        // 07.
        val again = back.entries.single().builder.setTag("AMOUNT", 7).toBytes()
        assertArrayEquals(byteArrayOf(0x0A, 0, 0, 0, 0, 0, 7, 0xFF.toByte()), again)
    }

    @Test(expected = IOException::class)
    fun emptyBracketsAreASyntaxError() {
        Record.COMPANION.fromJson(JSONObject("""{"HEX":"0A[]FF"}"""))
    }

    @Test(expected = IOException::class)
    fun anUnfilledParameterIsRefused() {
        Record.COMPANION.fromJson(json).builder.toBytes()
    }
}
