/*
 * Attaches the given FlowType as a request tag keyed by FlowType.class, so later interceptors or
 * listeners can read it back with request.tag(FlowType.class).
 */
package interceptors;

import java.io.IOException;

import app.network2.FlowType;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class SessionInterceptor implements Interceptor {

    private final FlowType session;

    @Override
    public Response intercept(Chain chain) throws IOException {

        return chain.proceed(chain.request().newBuilder().tag(FlowType.class, session).build());
    }


   public SessionInterceptor(FlowType session) {
        this.session = session;
    }
}
