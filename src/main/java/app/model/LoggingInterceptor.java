/*
 * OkHttp interceptor that logs each request and its response through Logger2, with a textual body
 * whenever one can be read without disturbing the call. The request is described and logged before
 * it is forwarded, and the response after it returns. Exceptions raised while describing either
 * side go to logger.error and do not stop the call. Only a failure of chain.proceed itself is
 * rethrown to the caller.
 */
package app.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kotlin.text.StringsKt;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okio.Buffer;
import okio.BufferedSource;
import app.platform.Logger2;

public final class LoggingInterceptor implements Interceptor {
    private final Logger2 logger;

    /**
     * True only when a Content-Encoding header is present and is neither identity nor gzip,
     * compared case-insensitively; a missing header counts as readable.
     */
    private boolean hasUnsupportedEncoding(Headers headers) {
        String encoding = headers.get("Content-Encoding");
        return encoding != null
                && !StringsKt.equals(encoding, "identity", true)
                && !StringsKt.equals(encoding, "gzip", true);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String requestBodyString = "Omitted (Unknown Encoding)";
        Request request = chain.request();
        try {
            RequestBody requestBody = request.body();

            if (requestBody == null) {
                requestBodyString = "Empty";
            } else if (hasUnsupportedEncoding(request.headers())) {
                requestBodyString = "Omitted (Unknown Encoding)";
            } else if (requestBody.isDuplex()) {
                requestBodyString = "Omitted (Duplex)";
            } else if (requestBody.isOneShot()) {
                requestBodyString = "Omitted (One-Shot)";
            } else {
                // The body is copied into a separate Buffer and decoded as UTF-8, while the
                // original RequestBody object is what chain.proceed sends.
                Buffer requestBodyBuffer = new Buffer();
                requestBody.writeTo(requestBodyBuffer);
                requestBodyString = requestBodyBuffer.readString(StandardCharsets.UTF_8);
            }
            this.logger.log("App -> Backend " + request.method() + " " + request.url() + " Body: " + requestBodyString, null);

        } catch (Exception requestException) {
            this.logger.error("App -> Backend " + request.method() + " " + request.url(), requestException);
        }
        Response response;
        try {
            // A transport failure is logged with the method and URL, then rethrown unchanged, so
            // the caller sees the same exception it would have seen without this interceptor.
            response = chain.proceed(request);
        } catch (Exception exception) {
            this.logger.error("App <- Backend " + request.method() + " " + request.url(), exception);
            throw exception;
        }

        String responseBodyString = "Omitted (Unknown Encoding)";
        try {
            try {
                ResponseBody responseBody = response.body();
                Headers responseHeaders = response.headers();

                if (responseBody == null) {
                    responseBodyString = "Empty";
                } else if (!HttpHeaders.promisesBody(response)) {
                    responseBodyString = "Omitted (Promise)";
                } else if (hasUnsupportedEncoding(response.headers())) {
                    responseBodyString = "Omitted (Unknown Encoding)";
                } else {
                    long contentLength = responseBody.contentLength();
                    BufferedSource source = responseBody.source();
                    // request(Long.MAX_VALUE) loads the whole body into the source's buffer
                    // without consuming it, so the caller can still read the response body
                    // afterwards.
                    source.request(Long.MAX_VALUE);
                    Buffer responseAsGzipped = source.getBuffer();
                    String contentEncoding = responseHeaders.get("Content-Encoding");
                    // A gzip body is not decompressed; only its buffered byte count is logged, for
                    // example "Gzip (Length 512 bytes)".
                    if (StringsKt.equals("gzip", contentEncoding, true)) {
                        responseBodyString = "Gzip (Length " + responseAsGzipped.size() + " bytes)";
                    } else if (contentLength == 0L) {
                        responseBodyString = "Omitted (Unknown)";
                    } else {
                        // clone() copies the buffered bytes, so readString does not drain the
                        // shared buffer that the caller will later read from.
                        responseBodyString = responseAsGzipped.clone().readString(StandardCharsets.UTF_8);
                    }
                }

                this.logger.log("App <- Backend " + request.method() + " " + request.url() + " " + response.code() + " Body: " + responseBodyString, null);
            } catch (Exception responseException) {
                this.logger.error("App <- Backend " + request.method() + " " + request.url() + " " + response.code(), responseException);
            }
        } catch (Throwable ignored) {
            // Failures while logging the response never reach the caller.
        }

        // The response that proceed returned is passed on unchanged, and its body is still unread
        // apart from the buffering above.
        return response;
    }

    public LoggingInterceptor(Logger2 logger) {
        this.logger = logger;
    }
}
