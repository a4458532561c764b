/*
 * Chooses between two OkHttp client setups based on the core state's bypass flag; neither setup
 * retries a failed connection on its own.
 */
package com.fenvevo.merchant.reader.network;

import android.content.Context;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;

import java.util.Collections;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class SSLOkHttpClientFactory {
  public static OkHttpClient get(Context context) {
    if (ReaderModuleCoreState.byPassSSL()) {
      // A throwaway default client supplies the default socket factory and trust manager; this
      // branch sets no connection spec or interceptor.
      OkHttpClient defaultClient = new OkHttpClient();
      return new OkHttpClient.Builder()
                  .sslSocketFactory(defaultClient.sslSocketFactory(), defaultClient.x509TrustManager()).retryOnConnectionFailure(false)
                  .build();
    } else {
      // As the only spec in the list, this limits every connection to TLS 1.2 with modern cipher
      // suites, so servers without them fail and plain http URLs are refused.
      ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
          .tlsVersions(TlsVersion.TLS_1_2)
          .build();
      return new OkHttpClient.Builder()
          .connectionSpecs(Collections.singletonList(spec))
          .addInterceptor(new SSLHandShakeInterceptor())
          .retryOnConnectionFailure(false)
          .build();
    }
  }
}
