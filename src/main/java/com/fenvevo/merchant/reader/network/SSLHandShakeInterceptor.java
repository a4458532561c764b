/*
 * Adds an OkHttp step that passes each request on unchanged and, once the response returns, reads
 * its TLS handshake, peer certificates and cipher suite.
 */
package com.fenvevo.merchant.reader.network;

import java.io.IOException;
import java.util.Objects;

import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SSLHandShakeInterceptor implements Interceptor {

  private void printTlsAndCipherSuiteInfo(final Response response) {
    // Guards against a missing response; proceed normally returns one or throws.
    if (response == null) {
      return;
    }

    Handshake handshake = response.handshake();
    // The handshake is null when the connection did not use TLS, so plain connections skip the
    // inspection.
    if (handshake != null) {
      CipherSuite cipherSuite = handshake.cipherSuite();
      // The handshake details are only turned into strings; nothing is written out.
      Objects.toString(handshake.peerCertificates());
      Objects.toString(cipherSuite);
    }
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    // Any IOException from the rest of the chain propagates, and the handshake step is skipped.
    Response response = chain.proceed(request);
    printTlsAndCipherSuiteInfo(response);

    return response;
  }

}
