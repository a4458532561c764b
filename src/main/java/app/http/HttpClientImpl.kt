/*
 * Sends requests through an interceptor chain whose last entry, BridgeInterceptor, performs the
 * real HttpURLConnection exchange by calling executeRequest. executeRequest configures the
 * connection, writes headers, cookies and body, and reads the body or error text. It then stores
 * response cookies and retries through the authenticator on 401. The typed methods deserialize
 * execute's string body, and the enqueue methods run execute on the executor. ClientBuilderImpl
 * collects settings, can copy them from an existing client, and builds new instances.
 */
package app.http

import json.JsonDeserializer
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/**
 * The interceptors list passed in is modified by init, so build hands each client a copy; the
 * default executor is the lazily created shared pool.
 */
class HttpClientImpl(
    private val connectTimeoutMillis: Long,
    private val readTimeoutMillis: Long,
    private val interceptors: MutableList<PartSource>,
    private val socketFactory: SSLSocketFactory?,
    private val trustManager: X509TrustManager?,
    private val cookieJar: PartStore?,
    private val authenticator: PartFactory?,
    private val jsonDeserializer: JsonDeserializer = JsonDeserializer.default(),
    private val executor: Executor = sharedExecutor.value,
    private val connectionFactory: (request: Request) -> HttpURLConnection = DefaultConnectionFactory(
        socketFactory,
        trustManager
    ),
) : HttpClient {

    init {
        replaceBridgeInterceptor()
    }

    /**
     * Removes every BridgeInterceptor, including one bound to another client, then appends one
     * bound to this instance, so exactly one bridge exists and it is last. A list copied from an
     * older client by newBuilder therefore ends up calling this client's executeRequest.
     */
    private fun replaceBridgeInterceptor() {

        val iterator = interceptors.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() is BridgeInterceptor) {
                iterator.remove()
            }
        }

        interceptors.add(BridgeInterceptor())
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> executeWithType(request: Request, responseBodyType: KClass<T>): Response<T> {
        val response = execute(request)
        return Response(
            statusCode = response.statusCode,
            body = response.body?.let { jsonDeserializer.deserialize(it, responseBodyType) },
            message = response.message,
            headers = response.headers,
            request = request,
            priorResponse = response.priorResponse,
        ) as Response<T> // the body is null when the server answered with an error status
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> executeWithWrapper(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T> {
        val response = execute(request)
        return Response(
            statusCode = response.statusCode,
            body = response.body?.let { jsonDeserializer.deserialize(it, responseBodyTypeWrapper) },
            message = response.message,
            headers = response.headers,
            request = request,
            priorResponse = response.priorResponse,
        ) as Response<T> // the body is null when the server answered with an error status
    }

    override fun execute(
        request: Request
    ): Response<String> {
        // A new chain is built on every call over the client's current interceptor list, whose
        // final entry is this client's bridge.
        return RealInterceptorChain(
            interceptors = interceptors,
            request = request
        ).proceed(request)
    }

    /**
     * Only a 401 status triggers authentication; with no authenticator, or when it returns null,
     * the caller keeps the original response.
     */
    private fun authenticateRequest(response: Response<*>): Request? {
        return if (response.statusCode == 401) {
            getAuthenticator()?.create(response)
        } else {
            null
        }
    }

    /**
     * Line breaks are dropped because each line is appended without its terminator, so a body of
     * "a\nb" comes back as "ab". The reader closes the stream when done and decodes with the
     * platform default charset.
     */
    private fun readStream(stream: InputStream?): String? {
        if (stream == null) return null

        val bodyBuffer = StringBuffer()
        return BufferedReader(InputStreamReader(stream)).use { reader ->
            var line = reader.readLine()
            while (line != null) {
                bodyBuffer.append(line)
                line = reader.readLine()
            }
            bodyBuffer.toString()
        }
    }

    /**
     * The result depends on the declaration order of the method constants, so reordering them
     * changes which methods stream a body.
     */
    private fun requiresBody(request: Request): Boolean {
        // Only the request methods at ordinals 1 and 2 send a body
        val ordinal = request.method.ordinal
        return ordinal == 1 || ordinal == 2
    }

    @Suppress("UNCHECKED_CAST")
    fun executeRequest(request: Request, priorResponse: Response<String>?): Response<String> {

        if (request.url.protocol == "https" && socketFactory != null && trustManager != null) {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), SecureRandom())
        }

        // A new store and manager wrap the jar for each request. ACCEPT_ORIGINAL_SERVER accepts
        // only cookies whose domain matches the responding host. Without a jar both stay null and
        // every cookie step is skipped.
        val cookieStore = cookieJar?.let { PersistentCookieStore(it) }
        val cookieManager = cookieStore?.let { CookieManager(it, CookiePolicy.ACCEPT_ORIGINAL_SERVER) }

        val httpUrlConnection: HttpURLConnection = connectionFactory(request)

        httpUrlConnection.apply {

            // OPTIONS

            doInput = true
            // Output is enabled only for methods that send a body, since request.body is written
            // to the connection's output stream below.
            doOutput = requiresBody(request)
            // Redirects are followed inside HttpURLConnection, so they do not appear as prior
            // responses.
            instanceFollowRedirects = true

            // REQUEST METHOD

            requestMethod = request.method.verb

            // REQUEST PARAMETERS

            connectTimeout = connectTimeoutMillis.toInt()
            // The Long settings are narrowed to Int, as the connection API requires.
            readTimeout = readTimeoutMillis.toInt()
            useCaches = true

            // HEADERS

            request.headers.forEach { (key, values) ->
                setRequestProperty(
                    key,
                    values.joinToString(",")
                )
            }

            // Cookie headers are set after the request's own headers, so a header of the same name
            // replaces the request's value.
            cookieManager?.get(url.toURI(), mapOf())?.forEach { (key, values) ->

                setRequestProperty(
                    key,
                    values.joinToString(",")
                )
            }
        }

        // REQUEST BODY

        request.body?.also { body ->
            httpUrlConnection.run {
                // Content-Length must be set before outputStream is obtained, because that
                // connects and request headers can no longer change afterwards.
                setRequestProperty("Content-Length", body.contentLength.toString())
                body.stream.use { input ->
                    val output = outputStream
                    input.copyTo(output)
                }
            }
        }

        // RESPONSE HANDLING

        val responseCode = httpUrlConnection.responseCode

        val isSuccess = responseCode in 200..299

        // A 2xx status reads the input stream into body. Any other status reads the error stream
        // into message, so a 404 gives a null body and the error text, or null when there is no
        // error stream.
        val body = if (isSuccess) {
            readStream(httpUrlConnection.inputStream)
        } else {
            null
        }

        val errorBody = if (!isSuccess) readStream(httpUrlConnection.errorStream) else null

        // RESPONSE COOKIE HANDLING

        cookieManager?.put(httpUrlConnection.url.toURI(), httpUrlConnection.headerFields)
        cookieStore?.purgeExpired()

        val response = Response(
            statusCode = responseCode,
            body = body,
            message = errorBody,
            headers = CaseInsensitiveHeaders().apply {
                // putAll skips the null status-line key that headerFields contains.
                putAll(httpUrlConnection.headerFields)
            },
            request = request,
            priorResponse = priorResponse
        ) as Response<String> // the body is null when the server answered with an error status

        // For each further 401 for which the authenticator returns a request, this recurses with
        // the latest response as priorResponse. Retried requests go straight to executeRequest and
        // do not pass through the interceptors again.
        return authenticateRequest(response)?.let { localRequest ->
            executeRequest(
                request = localRequest,
                priorResponse = response
            )
        } ?: response
    }

    override fun getConnectTimeoutMillis(): Long {
        return connectTimeoutMillis
    }

    override fun getReadTimeoutMillis(): Long {
        return readTimeoutMillis
    }

    override fun getInterceptors(): MutableList<PartSource> {
        return interceptors
    }

    override fun getSocketFactory(): SSLSocketFactory? {
        return socketFactory
    }

    override fun getTrustManager(): X509TrustManager? {
        return trustManager
    }

    override fun getCookieJar(): PartStore? {
        return cookieJar
    }

    fun getAuthenticator(): PartFactory? {
        return authenticator
    }

    override fun enqueueFactory(
        requestFactory: () -> Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Callbacks run on an executor thread. Building the request happens inside the try, so its
        // exceptions reach onFailure. An exception thrown by onResponse is also caught and passed
        // to onFailure.
        executor.execute {
            try {
                onResponse(execute(requestFactory()))
            } catch (throwable: Throwable) {
                onFailure(throwable)
            }
        }
    }

    override fun newBuilder(): HttpClient.Builder {
        // The copied builder carries every setting except the authenticator, which must be set
        // again.
        return ClientBuilderImpl(
            httpClient = this
        )
    }

    override fun enqueue(
        request: Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Same as enqueueFactory, except the request is built before submission.
        executor.execute {
            try {
                onResponse(execute(request))
            } catch (throwable: Throwable) {
                onFailure(throwable)
            }
        }
    }

    /**
     * Being an inner class, each instance is bound to the client that created it. It executes the
     * request taken from the chain with no prior response.
     */
    inner class BridgeInterceptor : PartSource {

        override fun read(chain: PartSource.Supplier): Response<String> {
            return executeRequest(
                request = chain.get(),
                priorResponse = null
            )
        }
    }

    class ClientBuilderImpl : HttpClient.Builder {

        /**
         * Null timeouts mean unset; build substitutes its default.
         */
        private var connectTimeoutMillis: Long? = null

        private var readTimeoutMillis: Long? = null

        /**
         * getInterceptors exposes this list itself, so callers add interceptors to it directly.
         */
        private val interceptors: MutableList<PartSource> = ArrayList()

        private var socketFactory: SSLSocketFactory? = null

        private var trustManager: X509TrustManager? = null

        private var cookieJar: PartStore? = null

        private var authenticator: PartFactory? = null

        constructor()

        /**
         * Copies the client's interceptors, including its bridge, which the new client's init
         * replaces with its own.
         */
        constructor(httpClient: HttpClient) : this() {
            setConnectTimeoutMillis(httpClient.getConnectTimeoutMillis())
            setReadTimeoutMillis(httpClient.getReadTimeoutMillis())
            this.interceptors.addAll(httpClient.getInterceptors())
            this.socketFactory = httpClient.getSocketFactory()
            this.trustManager = httpClient.getTrustManager()
            this.cookieJar = httpClient.getCookieJar()
        }

        fun setConnectTimeoutMillis(connectTimeoutMillis: Long?) {
            this.connectTimeoutMillis = connectTimeoutMillis
        }

        fun getConnectTimeoutMillis(): Long? {
            return connectTimeoutMillis
        }

        fun setReadTimeoutMillis(readTimeoutMillis: Long?) {
            this.readTimeoutMillis = readTimeoutMillis
        }

        fun getReadTimeoutMillis(): Long? {
            return readTimeoutMillis
        }

        fun getInterceptors(): MutableList<PartSource> {
            return interceptors
        }

        fun setSocketFactory(socketFactory: SSLSocketFactory?) {
            this.socketFactory = socketFactory
        }

        fun getSocketFactory(): SSLSocketFactory? {
            return socketFactory
        }

        fun setTrustManager(trustManager: X509TrustManager?) {
            this.trustManager = trustManager
        }

        fun getTrustManager(): X509TrustManager? {
            return trustManager
        }

        override fun setCookieJar(cookieJar: PartStore?) {
            this.cookieJar = cookieJar
        }

        fun getCookieJar(): PartStore? {
            return cookieJar
        }

        override fun setAuthenticator(authenticator: PartFactory?) {
            this.authenticator = authenticator
        }

        fun getAuthenticator(): PartFactory? {
            return authenticator
        }

        override fun build(): HttpClient {

            // Unset timeouts default to 15,000 ms each. Each client receives its own copy of the
            // builder's interceptor list, so clients built from one builder do not share it.
            return HttpClientImpl(
                connectTimeoutMillis = getConnectTimeoutMillis() ?: 15_000,
                readTimeoutMillis = getReadTimeoutMillis() ?: 15_000,
                interceptors = ArrayList(getInterceptors()),
                socketFactory = getSocketFactory(),
                trustManager = getTrustManager(),
                cookieJar = getCookieJar(),
                authenticator = getAuthenticator()
            )
        }
    }
}
