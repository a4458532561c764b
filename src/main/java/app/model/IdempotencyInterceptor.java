/*
 * OkHttp interceptor that stamps each request passing through it with an x-idempotency-id header
 * built from the UUID given at construction.
 */
package app.model;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class IdempotencyInterceptor implements Interceptor {

  private final UUID idempotencyKey;

  public IdempotencyInterceptor(final UUID idempotencyKey) {
    this.idempotencyKey = idempotencyKey;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    final Request.Builder builder = request.newBuilder();
    // header() replaces any existing x-idempotency-id value instead of adding a second one, and
    // every request through one instance shares the same key.
    builder.header("x-idempotency-id", idempotencyKey.toString());
    return chain.proceed(builder.build());
  }
}
