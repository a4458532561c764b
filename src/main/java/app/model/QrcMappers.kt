/*
 * Builds a PaymentService for a payment method and turns raw HTTP responses from that service into
 * typed results. createSession wraps the caller's OkHttpClient with interceptors keyed by one
 * session UUID, then hands off to createSessionFor, which picks a base URL and method code. Each
 * map function switches on the status code and almost always returns Success, choosing a case of
 * Stage, Phase, Mode, Request, Update or Event. Failure comes only from a body that cannot be
 * parsed. mapSend consumes the output of mapMessage, and the refund helpers turn server error
 * codes into RefundError values.
 */
package app.model

import app.connection.QrcSessionInfo
import app.platform.Logger2
import callbacks.RefundError
import callbacks.RefundFailure
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import payments.model.PaymentMethod
import payments.model.PaymentResult
import payments.model.QrcResponseParser
import util.JsonFields
import util.RequestInterceptor

fun PaymentService.Empty.createSession(
    scheme: PaymentMethod,
    session: UUID,
    client: OkHttpClient,
    logger: Logger2,
): PaymentService {
    // OkHttp runs application interceptors in the order they are added, so logging sees the
    // request after the trace and idempotency interceptors. RequestInterceptor is a network
    // interceptor and runs after all of them. The same session UUID feeds both the trace and the
    // idempotency interceptor.
    val interceptedClient = client.newBuilder()
        .addInterceptor(QrcServerSetting)
        .addNetworkInterceptor(RequestInterceptor())
        .addInterceptor(TraceIdInterceptor(session))
        .addInterceptor(IdempotencyInterceptor(session))
        .addInterceptor(LoggingInterceptor(logger.withTag("QrcService")))
        .build()
    return createSessionFor(scheme, interceptedClient)
}

fun PaymentService.Empty.createSessionFor(
    scheme: PaymentMethod,
    client: OkHttpClient,
): PaymentService {
    // Both when expressions are exhaustive over PaymentMethod, so a new method needs a branch in
    // each one or this will not compile.
    val baseUrl = when (scheme) {
        PaymentMethod.PayPal -> "https://qrc_service/paypal"
        PaymentMethod.Venmo -> "https://qrc_service/venmo"
        PaymentMethod.Alipay -> "https://qrc_service/alipay"
    }
    val method = when (scheme) {
        PaymentMethod.PayPal -> "PAYPAL"
        PaymentMethod.Venmo -> "VENMO"
        PaymentMethod.Alipay -> "ALIPAY"
    }
    return PaymentServiceImpl(baseUrl, method, client)
}

internal fun mapCreate(response: Response): Result<Stage, Throwable> {
    // Specific codes are checked before the range test, so 403 gives Loading and not Done. Other
    // 4xx codes such as 404 give Done, and any remaining code, including 5xx or 200, gives
    // Cancelled.
    return when (response.code) {
        403 -> Success(Stage.Loading)
        422 -> Success(Stage.Idle)
        202 -> {
            // A 202 with a location header yields Error carrying that header value. Without the
            // header it yields Cancelled.
            val location = response.header("location")
            if (location != null) {
                Success(Stage.Error(location))
            } else {
                Success(Stage.Cancelled)
            }
        }
        else -> if (response.code in 400..499) {
            Success(Stage.Done)
        } else {
            Success(Stage.Cancelled)
        }
    }
}

internal fun mapCapture(response: Response): Result<Phase, Throwable> {
    // This never produces Failure: any code other than 201, 404 or 403, including every 5xx, gives
    // Finish.
    return when (response.code) {
        201 -> Success(Phase.Start)
        404 -> Success(Phase.Pause)
        403 -> Success(Phase.Stop)
        else -> Success(Phase.Finish)
    }
}

internal fun mapSubscribe(response: Response): Result<Mode, Throwable> {
    return when (response.code) {
        403 -> Success(Mode.Write)
        // 408 is matched here before the 400..499 range, so it gives Delete and not Idle.
        408, 504 -> Success(Mode.Delete)
        204 -> Success(Mode.Read)
        404 -> Success(Mode.Sync)
        else -> if (response.code in 400..499) {
            Success(Mode.Idle)
        } else {
            Success(Mode.Reset)
        }
    }
}

internal fun mapStart(response: Response): Result<Request, Throwable> {
    return when (response.code) {
        403 -> Success(Request.Cancel)
        404 -> Success(Request.Retry)
        422 -> {
            // Reading violations consumes the body. The result is Timeout only when some
            // developerMessage equals BLANK_PRODUCT_NAME. An empty list, for example from a
            // non-JSON body, gives Pending.
            val codes = response.parseViolations()
            if (codes.any { it == "BLANK_PRODUCT_NAME" }) {
                Success(Request.Timeout)
            } else {
                Success(Request.Pending)
            }
        }
        409 -> Success(Request.Init)
        201 -> {
            // The location header becomes the session id. Each later missing piece (body,
            // qrcSessionUuid, qrcPayload, amount, rel.wssUrl) short-circuits to Empty.
            val sessionId = response.header("location")
            if (sessionId == null) {
                Success(Request.Empty)
            } else {
                val body = response.body
                if (body == null) {
                    Success(Request.Empty)
                } else {
                    // body.string() reads the stream once, and a non-JSON body throws
                    // JSONException out of this function rather than becoming Failure.
                    val json = JSONObject(body.string())
                    val qrcSessionUuid = JsonFields.stringOrNull(json, "qrcSessionUuid")
                    if (qrcSessionUuid == null) {
                        Success(Request.Empty)
                    } else {
                        val qrcPayload = JsonFields.stringOrNull(json, "qrcPayload")
                        if (qrcPayload == null) {
                            Success(Request.Empty)
                        } else {
                            val amount = JsonFields.longOrNull(json, "amount")
                            if (amount == null) {
                                Success(Request.Empty)
                            } else {
                                // Unlike the other fields, rel is read with getJSONObject, which
                                // throws JSONException when the key is absent instead of returning
                                // null.
                                val rel = json.getJSONObject("rel")
                                val wssUrl = JsonFields.stringOrNull(rel, "wssUrl")
                                if (wssUrl == null) {
                                    Success(Request.Empty)
                                } else {
                                    Success(
                                        Request.Data(
                                            QrcSessionInfo(
                                                qrcSessionUuid = qrcSessionUuid,
                                                qrcPayload = qrcPayload,
                                                amount = amount,
                                                sessionId = sessionId,
                                                wssUrl = wssUrl,
                                            ),
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        else -> if (response.code in 400..499) {
            Success(Request.Ready)
        } else {
            Success(Request.Empty)
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun mapMessage(response: Response): Result<Update, Throwable> {
    // Only a 200 with a body is parsed. A 200 without a body, and any non-4xx code other than 200,
    // gives Begin, while other 4xx codes give Flush.
    return when (response.code) {
        403 -> Success(Update.Noop)
        404 -> Success(Update.Skip)
        200 -> {
            val body = response.body
            if (body == null) {
                Success(Update.Begin)
            } else {
                when (val parsed = parseResponseBody(body)) {
                    is Success -> Success(Update.Value(parsed.value))
                    is Failure -> parsed as Result<Update, Throwable>
                }
            }
        }
        else -> if (response.code in 400..499) {
            Success(Update.Flush)
        } else {
            Success(Update.Begin)
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun mapSend(result: Result<Update, Throwable>): Result<Command, Throwable> {
    return when (result) {
        is Success -> {
            val value = result.value
            // Value is handled here before toRefundStatus is called, so that function's throwing
            // branch is not reached from this path.
            if (value is Update.Value) {
                Success(Command.Submit(value.payload))
            } else {
                Success(Command.Navigate(value.toRefundStatus()))
            }
        }
        is Failure -> result as Result<Command, Throwable>
    }
}

@Suppress("UNCHECKED_CAST")
internal fun mapRefund(response: Response): Result<Event, Throwable> {
    // Every code except a 200 with a parseable body ends in Navigation. Only 404 and 400 get
    // specific errors, and everything else is Unknown.
    return when (response.code) {
        200 -> {
            val body = response.body
            if (body == null) {
                Success(Event.Navigation(RefundError.UnknownRefundResult()))
            } else {
                when (val parsed = parseResponseBody(body)) {
                    is Success -> Success(Event.Selection(parsed.value))
                    is Failure -> parsed as Result<Event, Throwable>
                }
            }
        }
        404 -> Success(Event.Navigation(RefundError.NotFoundRefundResult()))
        400 -> {
            val body = response.body
            if (body == null) {
                Success(Event.Navigation(RefundError.UnknownRefundResult()))
            } else {
                // A 400 body is read for its error code by the private ResponseBody extension
                // below.
                Success(Event.Navigation(body.toRefundDetail()))
            }
        }
        else -> Success(Event.Navigation(RefundError.UnknownRefundResult()))
    }
}

private fun parseResponseBody(body: ResponseBody): Result<PaymentResult, Throwable> {
    // runCatching turns any parser or JSON exception into a Failure carrying that exception.
    val result = runCatching { QrcResponseParser.parse(JSONObject(body.string())) }
    val value = result.getOrNull()
    if (value != null) {
        return Success(value)
    } else {
        val error = result.exceptionOrNull()
        if (error != null) {
            return Failure(error)
        } else {
            // If parsing yields null without throwing, an IOException with no message is returned
            // so callers still get a Failure.
            return Failure(IOException())
        }
    }
}

fun RefundFailure.toRefundDetail(): RefundError {
    // Retry and Timeout both map to the cancelled result, and Exhausted maps to not found.
    return when (this) {
        is RefundFailure.Pending -> RefundError.PendingRefundResult()
        is RefundFailure.Exhausted -> RefundError.NotFoundRefundResult()
        is RefundFailure.Retry -> RefundError.CancelledRefundResult()
        is RefundFailure.Unknown -> RefundError.UnknownRefundResult()
        is RefundFailure.Timeout -> RefundError.CancelledRefundResult()
    }
}

private fun ResponseBody.toRefundDetail(): RefundError {
    // A non-JSON body and a missing error key both leave error null, which falls to the else
    // branch and gives Unknown.
    val error = runCatching { JSONObject(this.string()) }
        .getOrNull()
        ?.let { json ->
            runCatching { json.get("error") }.getOrNull()
        }
    // The when compares the raw JSON value with each string through equals. Two codes, the
    // not-approved one and RefundFailed, share RefundFailedResult.
    return when (error) {
        "#InvalidToken" -> RefundError.CancelledRefundResult()
        "#AlreadyRefunded" -> RefundError.AlreadyRefundedResult()
        "#RefundDateExpired" -> RefundError.RefundDateExpiredResult()
        "#RefundAmountExceedOriginalAmount" -> RefundError.RefundAmountExceededResult()
        "#RefundOnlyFullAmoutAllowed" -> RefundError.FullAmountOnlyResult()
        "#RefundNotApprovedByAcquirer" -> RefundError.RefundFailedResult()
        "#RefundInsufficientFunds" -> RefundError.InsufficientFundsResult()
        "#RefundUnknownError" -> RefundError.UnknownRefundResult()
        "#RefundFailed" -> RefundError.RefundFailedResult()
        else -> RefundError.UnknownRefundResult()
    }
}

internal fun toRequestBody(json: JSONObject): RequestBody {
    // The JSON is serialized once into a body typed as UTF-8 JSON.
    return json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
}

private fun Update.toRefundStatus(): RefundFailure {
    // Noop and Flush both map to Timeout. Value has no refund status, and mapSend filters it out
    // before calling here.
    return when (this) {
        is Update.Begin -> RefundFailure.Unknown()
        is Update.Noop -> RefundFailure.Timeout()
        is Update.Skip -> RefundFailure.Exhausted()
        is Update.Flush -> RefundFailure.Timeout()
        is Update.Value -> throw AssertionError()
    }
}

/**
 * Each entry of the violations array contributes its developerMessage when present. A missing
 * body, invalid JSON or a missing array yields an empty list.
 */
private fun Response.parseViolations(): List<String> {
    val body = this.body
    val json = if (body != null) {
        runCatching { JSONObject(body.string()) }.getOrNull()
    } else {
        null
    }
    val array = json?.optJSONArray("violations")?.let { arr ->
        (0 until arr.length()).map { index ->
            arr.optJSONObject(index)
        }
    }
    return if (array != null) {
        array.mapNotNull { JsonFields.stringOrNull(it, "developerMessage") }
    } else {
        emptyList()
    }
}
