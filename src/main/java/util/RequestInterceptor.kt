package util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of the QR-code service client: every request asks for a JSON answer.
 */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
}
