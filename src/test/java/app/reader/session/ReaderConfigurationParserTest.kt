/*
 * Checks ReaderConfigurationParser.parse on backend configuration JSON in three cases: a full
 * answer, a minimal one that falls back to defaults, and answers that must raise IOException. It
 * also checks ConfigurationResult.isValid's window in time and software version, and the V2
 * model's config path.
 */
package app.reader.session

import app.update.ConfigurationResult
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import card.reader.DatecsVersion
import card.reader.ReaderSoftwareInfo
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderConfigurationParserTest {

    /** The backend's configuration answer becomes commands, named blocks and update state. */
    @Test
    fun configurationAnswerIsParsed() {
        // Both the EMV_COMMANDS array and the single EMV_COMMAND are read; the command list holds
        // the array's entries first, then the single one.
        val json = JSONObject("""{
            "EMV_PROTOCOL_STATE": "CONFIGURE",
            "EMV_COMMANDS": ["0102", "0304"],
            "EMV_COMMAND": "05",
            "READER_SOFTWARE_UPDATE": "NECESSARY",
            "SUPPORTS_PIN_BYPASS": true,
            "CONVERSATION_CONTEXT": "ctx-1",
            "NAMED_COMMAND_BLOCKS": {"CAPTURE_GRATUITY": {"COMMANDS": [{"HEX": "0A0B"}], "CONVERSATION_CONTEXT": "g"}}
        }""")

        val result = ReaderConfigurationParser().parse(json)

        assertEquals("CONFIGURE", result.protocolState)
        // Renders each command's bytes as uppercase two-digit hex, so "0102" comes back unchanged.
        assertEquals(listOf("0102", "0304", "05"), result.commands.map { it.builder.toBytes().joinToString("") { b -> "%02X".format(b) } })
        assertEquals(ReaderSoftwareUpdate.Necessary, result.softwareUpdate)
        assertEquals(PinByPassSupported.Supported, result.pinByPassSupported)
        assertEquals("ctx-1", result.conversationContext)
        assertEquals(setOf("CAPTURE_GRATUITY"), result.blocks.keys)
    }

    /** Absent optional keys: up to date, PIN bypass unknown, no context. */
    @Test
    fun absentOptionalKeysTakeTheirDefaults() {
        // Only the protocol state is present; everything else takes its default.
        val result = ReaderConfigurationParser().parse(JSONObject("""{"EMV_PROTOCOL_STATE": "DONE"}"""))
        assertEquals(ReaderSoftwareUpdate.UpToDate, result.softwareUpdate)
        assertEquals(PinByPassSupported.Unknown, result.pinByPassSupported)
        assertNull(result.conversationContext)
        assertTrue(result.commands.isEmpty())
    }

    /** Configuration failed: no protocol state, a block without commands, or a malformed value. */
    @Test
    fun unusableAnswersFail() {
        val parser = ReaderConfigurationParser()
        // Each body must throw IOException, and reaching the AssertionError means it parsed. The
        // three bodies are a null state, a named block with no COMMANDS key, and a non-boolean
        // SUPPORTS_PIN_BYPASS.
        for (body in listOf(
            """{"EMV_PROTOCOL_STATE": null}""",
            """{"EMV_PROTOCOL_STATE": "X", "NAMED_COMMAND_BLOCKS": {"B": {}}}""",
            """{"EMV_PROTOCOL_STATE": "X", "SUPPORTS_PIN_BYPASS": "maybe"}"""
        )) {
            try {
                parser.parse(JSONObject(body))
                throw AssertionError("parsed: $body")
            } catch (expected: IOException) {
            }
        }
    }

    /** A stored configuration holds for one day and for the same reader software only. */
    @Test
    fun storedConfigurationValidity() {
        val info = ReaderSoftwareInfo(1, "1.0", "fw1")
        // Saved at time 1000 for software "1.0" and "fw1".
        val config = ConfigurationResult(emptyMap(), 1_000, "1.0", "fw1", ReaderSoftwareUpdate.UpToDate)
        // 86,400,000 ms is one day: 1000 + 86,399,999 is still valid, while 1000 + 86,400,000 is
        // not, so the end of the window is exclusive.
        assertTrue(config.isValid(1_000 + 86_399_999, info))
        assertFalse(config.isValid(1_000 + 86_400_000, info))
        // A time before the save time is invalid as well.
        assertFalse(config.isValid(999, info))
        // A different software version invalidates the configuration even within the day.
        assertFalse(config.isValid(2_000, ReaderSoftwareInfo(1, "1.1", "fw1")))
        assertEquals("datecs/config", DatecsVersion.DatecsV2.path)
    }
}
