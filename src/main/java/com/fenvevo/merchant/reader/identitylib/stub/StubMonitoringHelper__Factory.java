/*
 * Toothpick factory for StubMonitoringHelper; since the helper has no fields or dependencies,
 * createInstance just calls its constructor.
 */
package com.fenvevo.merchant.reader.identitylib.stub;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link StubMonitoringHelper StubMonitoringHelper}.
 */
public final class StubMonitoringHelper__Factory implements Factory<StubMonitoringHelper> {
  @Override
  public StubMonitoringHelper createInstance(Scope scope) {
    return new StubMonitoringHelper();
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * Every annotation query answers false, so Toothpick keeps no shared StubMonitoringHelper and
   * each injection point receives its own no-op helper.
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
