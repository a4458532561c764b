/*
 * Checks hostnames by passing each hostname and TLS session to the default HttpsURLConnection
 * verifier and returning its answer unchanged.
 */
package payment;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class TrustAllHostnames implements HostnameVerifier {
	@Override
	public final boolean verify(final String hostname, final SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
