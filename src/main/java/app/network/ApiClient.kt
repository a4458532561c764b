/*
 * Implements CommandOptions by building POST requests for a URL that the environment resolves from
 * the given path, then queuing them on the HTTP client. Each call wraps the caller's callback in a
 * new ResponseCallback and passes its onResponse and onFailure as method references, along with a
 * lambda that builds the request. Text and JSON go out through a TextRequestBody, while uploads
 * pass their file details through the request extras instead of a body.
 */
package app.network

import app.http.HttpClient
import app.http.HttpMethod
import app.http.HttpUrl
import app.http.MediaType
import app.http.RequestBody
import app.http.Response
import app.http.request
import app.network2.CommandOptions
import app.network2.Environment
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

class ApiClient(
    private val environment: Environment,
    private val client: HttpClient
) : CommandOptions {

    override fun uploadFile(path: String, name: String, file: File, mimeType: String, fileName: String, callback: CommandOptions.Callback) {
        val rc = ResponseCallback(environment, callback)

        // The client is given a lambda that builds the request, not a finished request object.
        client.enqueueFactory({
            request {
                url(HttpUrl.parse(environment.url(path)))
                method(HttpMethod.POST)
                extras {
                    configure {
                        this.name = name
                        this.file = file
                        this.fileName = fileName
                        // The charset is always UTF-8, whatever mimeType is passed in.
                        contentType = MediaType(mimeType, Charset.forName("UTF-8"))
                    }
                }
            }
        }, rc::onResponse, rc::onFailure)
    }

    /** Posts the JSON text as it is. */
    override fun send(path: String, json: String, callback: CommandOptions.Callback) = postText(path, json, callback)

    override fun postText(path: String, text: String, callback: CommandOptions.Callback) {
        val rc = ResponseCallback(environment, callback)

        client.enqueueFactory({
            request {
                url(HttpUrl.parse(environment.url(path)))
                method(HttpMethod.POST)
                body(TextRequestBody(text))
            }
        }, rc::onResponse, rc::onFailure)
    }

    private class TextRequestBody(private val text: String) : RequestBody {

        override val contentType = MediaType.json()

        // Length in bytes of the encoded body, not in characters
        override val contentLength = text.toByteArray(Charsets.UTF_8).size.toLong()

        /**
         * Each read encodes the text again into a fresh stream that starts at byte 0; "héllo"
         * gives 6 bytes, which matches contentLength.
         */
        override val stream: InputStream
            get() = ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))

    }

    /** Reads one backend answer's JSON into its model (the parsers in app.payment.request). */
    interface ResponseParser<T> {
        @Throws(IOException::class)
        fun parse(json: org.json.JSONObject): T
    }

    class ResponseCallback(private val environment: Environment, private val callback: CommandOptions.Callback) {

        fun onFailure(e: Throwable) {
            // Only an IOException reaches the callback, and any other throwable is rethrown to
            // whoever called onFailure.
            if (e !is IOException) throw e
            callback.onFailure(e)
        }

        fun onResponse(response: Response<String>) {
            // Server errors invalidate the environment
            if (response.statusCode in 500..599) {
                environment.invalidate()
            }
            // Every status is forwarded, so a 503 first invalidates the environment and is then
            // still delivered to the callback as ProgressTexts.
            callback.onResponse(ProgressTexts(environment, response))
        }
    }
}
