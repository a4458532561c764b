/*
 * Toothpick factory for RemoteConfigurationStub, which answers false for every flag and null for
 * every feature configuration; each createInstance call builds a new one.
 */
package com.fenvevo.merchant.reader.tracking.stub;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link RemoteConfigurationStub RemoteConfigurationStub}.
 */
public final class RemoteConfigurationStub__Factory implements Factory<RemoteConfigurationStub> {
  @Override
  public RemoteConfigurationStub createInstance(Scope scope) {
    return new RemoteConfigurationStub();
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * All annotation checks are false, so the stub is unscoped and nothing is cached between
   * injections.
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
