/*
 * Forwards a terminal's SOAP request over HTTP. postSoapRequest decompresses the request if it is
 * zipped, then tries each URL in order, repeating the whole list for the given number of rounds,
 * and compresses the first successful reply the same way. post performs one HTTP POST, with the
 * same timeout for connecting and reading, and returns the whole body.
 */
package payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The web-service client of the message proxy: POSTs the terminal's SOAP request to its URLs in
 * turn, up to attempts rounds, and returns the first reply.
 */
public final class NepWebClient extends SoapClient {
    private final String[] urls;
    private final int attempts;
    private final boolean ssl;

    public NepWebClient(final String[] urls, final int attempts, final DownloadListener listener, final boolean ssl) {
        this.urls = urls;
        this.attempts = attempts;
        this.ssl = ssl;
    }

    @Override
    public byte[] postSoapRequest(final byte[] content, final boolean zipped, final int timeoutMs) throws IOException {
        // The server always receives the uncompressed content; compression applies only between
        // this client and its caller.
        final byte[] body = zipped ? Compression.decompress(content) : content;
        if (body == null) {
            throw new IOException("postSoapRequest() corrupt compressed request");
        }
        // This error is thrown if urls is empty or attempts is zero or less; otherwise the last
        // failure replaces it.
        IOException last = new IOException("postSoapRequest() no URL");
        // Two URLs and three attempts give up to six posts, in the order A, B, A, B, A, B, with no
        // pause between them.
        for (int round = 0; round < attempts; round++) {
            for (final String url : urls) {
                try {
                    final byte[] reply = post(url, body, timeoutMs);
                    return zipped ? Compression.compress2(reply) : reply;
                } catch (IOException e) {
                    DebugLogger.instance.severe("postSoapRequest() " + url + ": " + e);
                    last = e;
                }
            }
        }
        throw last;
    }

    private byte[] post(final String url, final byte[] body, final int timeoutMs) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only an HTTPS connection can take a socket factory; when ssl is set, it gets the
            // default factory.
            if (ssl && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            }
            // The two timeouts apply separately, to connecting and to each blocking read, so a
            // slow reply can take longer than timeoutMs in total.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=ISO-8859-1");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status of 400 or above counts as a failure, so the caller moves on to the next
            // URL.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toByteArray();
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            connection.disconnect();
        }
    }
}
