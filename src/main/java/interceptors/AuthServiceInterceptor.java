package interceptors;

import java.io.IOException;

import app.auth.AuthService;
import app.auth3.UrlCursor;

import com.zalsavel.android.core.data.result.Failure;
import com.zalsavel.android.core.data.result.Result;
import com.zalsavel.android.core.data.result.ResultKt;
import com.zalsavel.android.core.data.result.Success;

import kotlin.NoWhenBranchMatchedException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Points each request at the service location the repository resolves for its URL. Without a
 * resolved location the request is sent unchanged.
 */
public final class AuthServiceInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The lookup key comes from the request URL. A Failure leaves the request unchanged.
        Result result = this.repository.getService(request.url().host());
        if (result instanceof Success) {
            // Only the cursor's current entry is used. An unparsable URL becomes null and also
            // leads to the original request.
            HttpUrl url = this.parseConfig(((UrlCursor) ((Success) result).getValue()).current().getExternalForm());
            result = (Result) (new Success<>(url));
        } else {
            if (!(result instanceof Failure)) {
                // Result must be either Success or Failure. Any other subtype ends the call with
                // this exception.
                throw new NoWhenBranchMatchedException();
            }
        }

        HttpUrl config = (HttpUrl) ResultKt.getOrNull(result);
        if (config != null) {
            // Rewrite the request's URL with the resolved service location
            Request newRequest = request.newBuilder().url(
                    request.url().newBuilder().scheme(config.scheme()).host(config.host()).port(config.port()).encodedUsername(config.encodedUsername()).encodedPassword(config.encodedPassword()).build()).build();
            return chain.proceed(newRequest);

        } else {
            return chain.proceed(request);
        }
    }

    private final AuthService repository;

    public AuthServiceInterceptor(AuthService repository) {
        this.repository = repository;
    }


    /**
     * Returns null instead of throwing for a malformed URL, so a bad config string does not fail
     * the request.
     */
    private final HttpUrl parseConfig(String url) {
            try {

            return HttpUrl.Companion.get(url);
        } catch (IllegalArgumentException e) {
            return  null;
        }
    }

}
