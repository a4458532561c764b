package app.network

import java.io.IOException
import org.json.JSONObject

/**
 * Turns a backend JSON answer into its model (EmvResponseParser, ReaderConfigurationParser).
 */
interface JsonResponseParser {

    interface Parser<T> : ApiClient.ResponseParser<T> {
        @Throws(IOException::class)
        override fun parse(json: JSONObject): T
    }
}
