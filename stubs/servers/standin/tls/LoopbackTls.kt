// Stand-in for a server's TLS certificate and for the device trusting it: a self-signed
// certificate for localhost that the stand-in servers present, installed in the JVM's default
// trust store (and HttpsURLConnection's default) while a test or the example host runs.
package standin.tls

import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object LoopbackTls {

    private val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()

    /** What a stand-in server presents. */
    val serverCertificates: HandshakeCertificates = HandshakeCertificates.Builder()
        .heldCertificate(certificate)
        .build()

    /** What a client that trusts the stand-in servers uses. */
    val clientCertificates: HandshakeCertificates = HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate)
        .build()

    fun okHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager)
        .build()

    /**
     * Makes the certificate trusted by default, as a device with the stand-in's certificate
     * installed would: clients built with the platform's default trust, and HttpsURLConnection.
     */
    fun trustByDefault() {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("loopback", certificate.certificate)
        }
        val file = File.createTempFile("loopback-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory())
    }

    private const val PASSWORD = "loopback"
}
