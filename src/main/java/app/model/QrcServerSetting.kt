package app.model

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The setting that points the QR-code service's host (https://qrc_service/...) at another server:
 * when the system property "qrc.server" holds a base URL (e.g. http://127.0.0.1:8080), requests to
 * that host go there with the same path and query. Unset, requests go out as written.
 */
internal object QrcServerSetting : Interceptor {
    const val PROPERTY = "qrc.server"
    private const val HOST = "qrc_service"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val server = System.getProperty(PROPERTY)
        if (server.isNullOrEmpty() || request.url.host != HOST) return chain.proceed(request)
        val base = server.toHttpUrl()
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
