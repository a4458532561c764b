package com.fenvevo.base.network

import retrofit2.Response

/**
 * A call's outcome: the parsed body, or an error message.
 */
sealed class ApiResponse<out T> {
    data class Success<out T>(val data: T) : ApiResponse<T>()
    data class Error(val message: String?) : ApiResponse<Nothing>()
}

/**
 * A successful response with a body is a Success; anything else is an Error naming the expected
 * body and the HTTP status.
 */
fun <T> Response<T>.getResponseFromBody(name: String?): ApiResponse<T> {
    val body = body()
    return if (isSuccessful && body != null) {
        ApiResponse.Success(body)
    } else {
        ApiResponse.Error("$name: HTTP ${code()} ${message()}".trim())
    }
}

fun Exception.handleUnexpectedError(): ApiResponse<Nothing> =
    ApiResponse.Error(message ?: javaClass.simpleName)
