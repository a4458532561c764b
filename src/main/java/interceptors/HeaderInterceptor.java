/*
 * Adds a fixed list of headers to every outgoing request before passing it down the chain.
 */
package interceptors;

import java.io.IOException;
import java.util.List;

import kotlin.Pair;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor implements Interceptor {

    private final List<Pair<String, String>> headers;

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request.Builder builder = chain.request().newBuilder();
        for (Pair<String, String> header : headers) {
            // header replaces any existing value with that name, so a later pair with the same
            // name overrides an earlier one, and the request's own headers with that name are
            // dropped.
            builder.header(header.getFirst(), header.getSecond());
        }
        Request request = builder.build();
        Response response = chain.proceed(request);

        return response;
    }


    public HeaderInterceptor( List<Pair<String, String>> headers) {
        this.headers = headers;
    }
}
