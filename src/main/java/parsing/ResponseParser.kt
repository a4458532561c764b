package parsing

import app.network.ApiClient
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the payment backend's answer envelope: {"RESPONSE_CODE": status, "PAYLOAD": {...}}.
 */
interface ResponseParser {
    @Throws(IOException::class)
    fun parse(body: String): ParsedResponse

    /**
     * One answer: its status, whether it carries a payload, and the payload read by a parser.
     */
    class ParsedResponse(val status: Int, private val payload: JSONObject?) {
        val isValid: Boolean
            get() = payload != null

        @Throws(IOException::class)
        fun <T> read(parser: ApiClient.ResponseParser<T>): T =
            parser.parse(payload ?: throw IOException("PAYLOAD field is missed"))
    }

    companion object {
        fun create(): ResponseParser = object : ResponseParser {
            override fun parse(body: String): ParsedResponse = try {
                val json = JSONObject(body)
                if (!json.has("RESPONSE_CODE")) throw IOException("RESPONSE_CODE field is missed")
                ParsedResponse(json.getInt("RESPONSE_CODE"), json.optJSONObject("PAYLOAD"))
            } catch (e: JSONException) {
                throw IOException("Syntax error", e)
            }
        }
    }
}
