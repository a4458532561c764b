/*
 * Checked exception that carries only a wrapped cause, with no message.
 */
package com.fenvevo.identity.mfa;

public final class CouldNotRetrieveKeyException extends Exception {
  public CouldNotRetrieveKeyException(Throwable error) {
    super(error);
  }
}
