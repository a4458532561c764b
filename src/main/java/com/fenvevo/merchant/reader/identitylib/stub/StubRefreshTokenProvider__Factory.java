/*
 * Toothpick factory that creates StubRefreshTokenProvider with its no-argument constructor; the
 * scope argument is not consulted.
 */
package com.fenvevo.merchant.reader.identitylib.stub;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link StubRefreshTokenProvider StubRefreshTokenProvider}.
 */
public final class StubRefreshTokenProvider__Factory implements Factory<StubRefreshTokenProvider> {
  @Override
  public StubRefreshTokenProvider createInstance(Scope scope) {
    return new StubRefreshTokenProvider();
  }

  /**
   * Returning the given scope means the provider lives in the scope that requested it.
   */
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * All flags are false: no singleton, scope or releasable marker, so no instance is cached.
   */
  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasReleasableAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesReleasableAnnotation() {
    return false;
  }
}
