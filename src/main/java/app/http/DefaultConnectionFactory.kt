/*
 * A function object that opens an HttpURLConnection for a request's URL, still unconnected so the
 * caller can configure it, and installs the supplied SSL socket factory on HTTPS connections.
 */
package app.http

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

internal class DefaultConnectionFactory(
    private val socketFactory: SSLSocketFactory?,
    private val trustManager: X509TrustManager?,
) : (Request) -> HttpURLConnection {

    override fun invoke(request: Request): HttpURLConnection {

        val httpUrlConnection = URL(request.url.externalForm).openConnection() as HttpURLConnection

        // Plain HTTP, or a missing factory or trust manager, leaves the connection's default
        // socket factory in place.
        if (httpUrlConnection is HttpsURLConnection && socketFactory != null && trustManager != null) {
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf(trustManager), SecureRandom())
            httpUrlConnection.sslSocketFactory = socketFactory
        }

        return httpUrlConnection
    }
}
