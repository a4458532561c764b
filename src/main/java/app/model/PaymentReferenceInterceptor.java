/*
 * OkHttp interceptor that adds a fixed X-Payment-Reference header, set at construction, to every
 * request passing through it.
 */
package app.model;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class PaymentReferenceInterceptor implements Interceptor {

  private final String reference;

  public PaymentReferenceInterceptor(final String reference) {
    this.reference = reference;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    final Request.Builder builder = request.newBuilder();
    // header() replaces any earlier X-Payment-Reference value rather than appending another, so a
    // request always carries exactly this instance's reference.
    builder.header("X-Payment-Reference", reference);
    return chain.proceed(builder.build());
  }
}
