/*
 * Sets the User-Agent header on each request, replacing any existing one, with the value
 * clientInfo returns at that moment.
 */
package interceptors;

import java.io.IOException;

import app.core.UserAgentInfo;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class UserAgentInterceptor implements Interceptor {


    private final UserAgentInfo clientInfo;

    @Override
    public Response intercept(Chain chain) throws IOException {

        return chain.proceed(chain.request().newBuilder().header("User-Agent", clientInfo.getUserAgent()).build());
    }

    public UserAgentInterceptor(UserAgentInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
}
