package app.network

import app.http.Response
import app.network2.CommandOptions
import app.network2.Environment

/**
 * A backend answer as the command channel's callbacks see it.
 */
class ProgressTexts(private val environment: Environment, private val response: Response<String>) : CommandOptions.Response {
    override val isSuccessful: Boolean
        get() = response.isSuccessful

    override val code: Int
        get() = response.statusCode

    override val body: String?
        get() = if (response.isSuccessful) response.body else response.message

    /** The body was read whole, so there is nothing left to release. */
    override fun close() {}

    override fun toString() = "Response(${response.statusCode} from ${environment.url("")})"
}
