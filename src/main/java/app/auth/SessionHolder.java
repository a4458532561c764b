/*
 * Wraps a ResponseSource as a SessionSource and exposes it through the public delegate field.
 */
package app.auth;

import app.data.SessionSource;

public final class SessionHolder implements SessionSource {

  public final ResponseSource delegate;

  public SessionHolder(ResponseSource delegate) {
    this.delegate = delegate;

  }
}
