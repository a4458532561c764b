/*
 * Turns one backend reply to a refund into exactly one success or error report on the callback.
 * Failures are checked first: HTTP errors, an empty body, a status in the body that is not 200, a
 * body marked invalid, and parse errors. Each of these returns early with error texts. Only a
 * valid body reaches the second stage, which reads it as a refund result. If that read fails, it
 * retries the body as a token payload for an error.
 */
package app.refund2

import card.reader.PaymentRequestFactory
import app.network2.CommandOptions
import parsing.ResponseParser
import app.platform.Logger2
import app.payment.request.RefundResultParser
import app.payment.request.TokenParser
import java.io.IOException
import java.net.HttpURLConnection

class RefundResponseHandler(
    private val request: RefundRequest,
    private val config: PaymentRequestFactory,
    private val callback: RefundStore.ResultCallback<RefundEntry, DismissTexts>,
    private val parser: ResponseParser = ResponseParser.create()
) : CommandOptions.Callback {
    override fun onResponse(response: CommandOptions.Response) {
        val parsed = try {
            if (response.isSuccessful) {
                val body = response.body
                Logger2.LogTags.refundBackendLogger.log("App <- Backend [Refund] $body")

                // Both a null body and an empty body count as invalid.
                if (body.isNullOrEmpty()) {
                    callback.onError(DismissTexts.Invalid(config))
                    return
                }

                val parsed = parser.parse(body)
                if (parsed.status != HttpURLConnection.HTTP_OK) {
                    // The status inside the body uses the same mapping as the HTTP code. For
                    // example, 403 gives Unauthorized, 404 gives NotFound, and 500 gives
                    // ServerError.
                    when (parsed.status) {
                        in 401..403 -> callback.onError(DismissTexts.Unauthorized(config))
                        404 -> callback.onError(DismissTexts.NotFound(config))
                        else -> callback.onError(DismissTexts.ServerError(config))
                    }

                    return
                }

                if (parsed.isValid) {
                    parsed
                } else {
                    callback.onError(DismissTexts.Invalid(config))
                    return
                }
            } else {
                Logger2.LogTags.refundBackendLogger.log("App <- Backend [Refund] http code ${response.code}")

                when (response.code) {
                    in 401..403 -> callback.onError(DismissTexts.Unauthorized(config))
                    404 -> callback.onError(DismissTexts.NotFound(config))
                    else -> callback.onError(DismissTexts.ServerError(config))
                }
                return
            }
        } catch (ioe: IOException) {
            Logger2.LogTags.refundBackendLogger.error("Failed to parse card payment", ioe)
            callback.onError(DismissTexts.Invalid(config))
            return
        }

        try {
            // The request's timestamp is passed to the result parser along with the body.
            callback.onSuccess(parsed.read(RefundResultParser(request.timestamp)))
        } catch (e: IOException) {
            // Not a refund result: try to read it as an error payload instead
            try {
                callback.onError(QrCodeSource.fromPayload(parsed.read(TokenParser()).value, config))
            } catch (e2: IOException) {
                // Keeps the second failure attached to the first, so one log entry shows both
                // parse attempts.
                e.addSuppressed(e2)

                Logger2.LogTags.refundBackendLogger.error("Failed to parse card payment", e)
                callback.onError(DismissTexts.Invalid(config))
            }
        }
    }

    /**
     * A transport failure with no response is reported as Invalid, just like a body that cannot be
     * read.
     */
    override fun onFailure(e: IOException) {
        Logger2.LogTags.refundBackendLogger.error("Failed to perform refund", e)
        callback.onError(DismissTexts.Invalid(config))
    }
}
