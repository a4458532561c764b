/*
 * Supplies an OkHttp Platform that hands TLS extension setup and ALPN protocol reading to the
 * first socket adapter that claims a socket. Callers get it through buildIfSupported, which
 * returns null off Android or below API level Q. The file-wide suppression is what lets this code
 * use okhttp3.internal declarations. The adapter list is built once per instance. Chain cleaning
 * prefers the Android cleaner, and cleartext checks defer to the system network security policy.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tls.android

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import okhttp3.Protocol
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * TLS platform used on Android 10 and later
 */
class AndroidTlsProvider : Platform() {
    companion object{
        /**
         * Whether this runs on Android 10 or later
         */
        private val alpnSupported = Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * @return this platform if supported, else null
         */
        fun buildIfSupported(): Platform? {
            return if (isSupported()) {
                AndroidTlsProvider()
            } else {
                null
            }
        }

        /**
         * @return whether this platform can be used
         */
        fun isSupported() : Boolean{
            return alpnSupported
        }
    }
    /**
     * Socket adapters supported on this device
     */
    private val providers : List<SocketAdapter> = listOfNotNull(
        Android10SocketAdapter.buildIfSupported()
    , DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory), DeferredSocketAdapter(ConscryptSocketAdapter.factory), DeferredSocketAdapter(BouncyCastleSocketAdapter.factory)).filter{
        // listOfNotNull already drops a null from Android10SocketAdapter.buildIfSupported. This
        // filter then removes adapters that report themselves unsupported.
        it.isSupported()
    }
    /**
     * Configures socket with the first adapter that matches it
     */
    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // The list order sets the priority: the Android 10 adapter, then the Play provider,
        // Conscrypt and BouncyCastle. If no adapter matches, the socket is left unconfigured.
        val provider = providers.firstOrNull {
            it.matchesSocket(sslSocket)
        }
        provider?.configureTlsExtensions(sslSocket, hostname, protocols)
    }
    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // This falls back to the base Platform cleaner when the Android cleaner cannot be built.
        return AndroidCertificateChainCleaner.buildIfSupported(trustManager) ?: super.buildCertificateChainCleaner(trustManager)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // This returns null when no adapter matches the socket.
        val provider = providers.firstOrNull {
            it.matchesSocket(sslSocket)
        }
        return provider?.getSelectedProtocol(sslSocket)
    }

    /**
     * The lint warning is silenced because buildIfSupported only creates instances on API level Q
     * and above.
     */
    @SuppressLint("NewApi")
    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }
}
