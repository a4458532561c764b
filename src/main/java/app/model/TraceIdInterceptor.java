/*
 * OkHttp interceptor that adds an x-trace-id header to each request, with the value encoded from a
 * UUID by UuidEncoder.encodeSessionId.
 */
package app.model;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class TraceIdInterceptor implements Interceptor {

  private final String traceId;

  public TraceIdInterceptor(final UUID uuid) {
    // The encoding runs once in the constructor, so all requests through one instance carry the
    // same trace id string.
    this.traceId = UuidEncoder.INSTANCE.encodeSessionId(uuid);
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    final Request.Builder builder = request.newBuilder();
    builder.header("x-trace-id", traceId);
    return chain.proceed(builder.build());
  }
}
