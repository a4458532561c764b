/*
 * Declares the client API. It offers a blocking execute returning the raw string body, typed
 * variants that deserialize that body as JSON, and asynchronous variants that report to callbacks.
 * It also has accessors for the configuration and a builder that is created through the companion
 * or copied from an existing client via newBuilder.
 */
package app.http

import json.JsonDeserializer
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

interface HttpClient {

    fun execute(request: Request): Response<String>
    interface Builder {

        fun setCookieJar(cookieJar: PartStore?)

        fun setAuthenticator(authenticator: PartFactory?)

        fun build(): HttpClient

        // Returns the builder itself, so calls can be chained in infix form.
        infix fun withAuthenticator(authenticator: PartFactory) = apply {
            setAuthenticator(authenticator)
        }
    }

    fun getConnectTimeoutMillis(): Long

    fun getReadTimeoutMillis(): Long

    fun getInterceptors(): MutableList<PartSource>

    fun getSocketFactory(): SSLSocketFactory?

    fun getTrustManager(): X509TrustManager?

    fun getCookieJar(): PartStore?

    fun newBuilder(): Builder

    fun <T> executeWithWrapper(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T>

    fun <T : Any> executeWithType(request: Request, responseBodyType: KClass<T>): Response<T>

    fun enqueue(request: Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)

    /**
     * Takes a factory so the request is built only when the asynchronous task runs.
     */
    fun enqueueFactory(
        requestFactory: () -> Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    companion object {
        fun createBuilder(): Builder {
            return HttpClientImpl.ClientBuilderImpl()
        }
    }
}
