/*
 * Builds request channels over one shared OkHttp client. Each Channel keeps a URL resolver, a
 * header list and a flow type. send, postText and uploadFile all end in post, which resolves the
 * path, adds the headers and the FlowType tag, and enqueues the call. The callback then gets
 * either an IOException or an Answer whose body has already been read.
 */
package app.payments

import app.network2.CommandOptions
import app.network2.FlowType
import app.network2.UrlResolver
import gateway.GatewayClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * The channels that NetworkMonitor opens, over the SDK's OkHttp client: each request goes to the
 * resolver's service with the given headers and is tagged with its FlowType. A 5xx answer moves
 * the service on to its next address and is still delivered.
 */
class SdkClient(private val client: OkHttpClient) :
    GatewayClient<UrlResolver, List<Pair<String, String>>, FlowType, CommandOptions> {

    override fun invoke(resolver: UrlResolver, headers: List<Pair<String, String>>, flowType: FlowType): CommandOptions = Channel(resolver, headers, flowType)

    private inner class Channel(
        private val resolver: UrlResolver,
        private val headers: List<Pair<String, String>>,
        private val flowType: FlowType,
    ) : CommandOptions {

        override fun send(path: String, json: String, callback: CommandOptions.Callback) = postText(path, json, callback)

        override fun postText(path: String, text: String, callback: CommandOptions.Callback) =
            post(path, text.toRequestBody("application/json; charset=utf-8".toMediaType()), callback)

        override fun uploadFile(path: String, name: String, file: File, mimeType: String, fileName: String, callback: CommandOptions.Callback) =
            post(path, MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(name, fileName, file.asRequestBody("$mimeType; charset=utf-8".toMediaType()))
                .build(), callback)

        private fun post(path: String, body: RequestBody, callback: CommandOptions.Callback) {
            // The flow type is stored as a request tag, and code that handles calls on this client
            // can read it back with tag(FlowType::class.java).
            val request = Request.Builder().url(resolver.resolve(path)).post(body).tag(FlowType::class.java, flowType)
            // header replaces an earlier value of the same name, so when the list repeats a name
            // only its last value is sent.
            headers.forEach { (name, value) -> request.header(name, value) }
            client.newCall(request.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback.onFailure(e)

                override fun onResponse(call: Call, response: Response) {
                    // invalidate runs before the body is read, so a 5xx moves the service on even
                    // when reading then fails.
                    if (response.code in 500..599) resolver.invalidate()
                    val answer = try {
                        Answer(response)
                    } catch (e: IOException) {
                        callback.onFailure(e)
                        // return keeps the callback from getting both onFailure and onResponse for
                        // the same call.
                        return
                    }
                    callback.onResponse(answer)
                }
            })
        }
    }

    /** The body is read whole on arrival, so [close] has nothing left to release. */
    private class Answer(response: Response) : CommandOptions.Response {
        override val isSuccessful = response.isSuccessful
        override val code = response.code
        /**
         * use closes the response after reading it; when there is no body, the HTTP status message
         * stands in as the body.
         */
        override val body: String? = response.use { it.body?.string() ?: it.message }

        override fun close() {}
    }
}
