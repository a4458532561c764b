package app.network2

import java.io.File
import java.io.IOException

/**
 * A channel to one backend service: requests by path, answers to a [Callback].
 */
interface CommandOptions {
    /** Posts [json] to [path]. */
    fun send(path: String, json: String, callback: Callback)

    fun uploadFile(path: String, name: String, file: File, mimeType: String, fileName: String, callback: Callback)

    fun postText(path: String, text: String, callback: Callback)

    interface Callback {
        /** Any HTTP answer, error statuses included. */
        fun onResponse(response: Response)

        /** No answer: the request could not be sent or read. */
        fun onFailure(e: IOException)
    }

    interface Response {
        val isSuccessful: Boolean
        val code: Int
        /** The answer's body; for an error status, its error body. */
        val body: String?

        fun close()
    }
}

/**
 * The base address of a service: [url] resolves a path against it; [invalidate] moves on to the
 * service's next address after a failure.
 */
interface Environment {
    fun url(path: String): String

    fun invalidate()
}

/**
 * Resolves paths of one service ([Environment] under the name the URL providers use).
 */
interface UrlResolver : Environment {
    fun resolve(path: String): String

    override fun url(path: String): String = resolve(path)
}

/**
 * Gives the resolver of a service.
 */
interface UrlProvider {
    fun get(service: ServiceRequest): UrlResolver
}

/**
 * A backend service, by its key in the service table ([name]).
 */
open class ServiceRequest(val name: String)

/**
 * The services that [NetworkMonitor] opens channels to.
 */
sealed class CommandTypes(name: String) : ServiceRequest(name) {
    object Api : CommandTypes("API")
    object CardPayment : CommandTypes("CARD_PAYMENT")
}

/**
 * The flow a request belongs to (tagged on OkHttp requests by SessionInterceptor).
 */
enum class FlowType {
    Payment,
    Refund,
}

/**
 * A network the device is connected through. Entries are the same network when their ids are,
 * whatever their metering.
 */
class NetworkEntry(val id: Int, val metering: NetworkMonitor.MeteredState) {
    override fun equals(other: Any?) = other is NetworkEntry && other.id == id

    override fun hashCode() = id

    override fun toString() = "NetworkEntry($id, $metering)"
}

/**
 * The headers of the card-payment channel.
 */
object CardPaymentParams {
    fun create(): List<Pair<String, String>> = listOf("Accept" to "application/json")
}
