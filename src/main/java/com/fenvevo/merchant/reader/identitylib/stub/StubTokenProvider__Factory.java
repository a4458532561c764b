/*
 * Toothpick factory for StubTokenProvider, whose getToken answers every callback with a null
 * token; createInstance builds a fresh one on each call.
 */
package com.fenvevo.merchant.reader.identitylib.stub;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link StubTokenProvider StubTokenProvider}.
 */
public final class StubTokenProvider__Factory implements Factory<StubTokenProvider> {
  @Override
  public StubTokenProvider createInstance(Scope scope) {
    return new StubTokenProvider();
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * No scope or singleton annotation is reported, so Toothpick does not keep the instance.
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
