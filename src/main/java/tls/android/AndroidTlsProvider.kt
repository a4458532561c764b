package tls.android

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import http.ReadersInfoLoaderState
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import tls.adapters.BouncyCastleAdapters
import tls.adapters.ChainCleaners
import tls.adapters.ConfigSource
import tls.adapters.ConscryptAdapters
import tls.adapters.DeferredConfigSource
import tls.adapters.Jdk9Adapters
import tls.adapters.StandardAdapters
import tls.certificate.CertificateChainCleaner

/**
 * TLS platform used on Android 10 and later
 */
class AndroidTlsProvider : ProgressTexts() {
    companion object{
        /**
         * Whether this runs on Android 10 or later
         */
        private val alpnSupported = ProgressTexts.isAndroid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * @return this platform if supported, else null
         */
        fun buildIfSupported(): ProgressTexts? {
            // Returning null on older devices lets the caller fall back to another platform.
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
    private val providers : List<ConfigSource> = listOf(
        StandardAdapters.buildIfSupported()
    , DeferredConfigSource(Jdk9Adapters.factory), DeferredConfigSource(ConscryptAdapters.factory), DeferredConfigSource(BouncyCastleAdapters.factory)).filter{
        // Adapters the device can't use are dropped once, at construction. List order sets
        // priority, since lookups take the first match.
        it.isSupported()
    }
    /**
     * Configures socket with the first adapter that matches it
     */
    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<ReadersInfoLoaderState?>,
    ) {
        // If no adapter matches this socket, it is left unconfigured.
        val provider = providers.firstOrNull {
            it.matchesSocket(sslSocket)
        }
        provider?.configureTlsExtensions(sslSocket, hostname, protocols)
    }
    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // Falls back to the superclass cleaner when no platform-specific one can be built.
        return ChainCleaners.buildIfSupported(trustManager) ?: super.buildCertificateChainCleaner(trustManager)
    }

    override fun selectProtocol(sslSocket: SSLSocket): String? {
        val provider = providers.firstOrNull {
            it.matchesSocket(sslSocket)
        }
        // Null when no adapter matches or none was negotiated.
        return provider?.getSelectedProtocol(sslSocket)
    }

    /**
     * The host-specific overload needs API 24. buildIfSupported only creates this class on Android
     * 10 or later.
     */
    @SuppressLint("NewApi")
    override fun isCleartextTrafficPermitted2(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }
}
