/*
 * Toothpick factory that returns a new AnalyticsTrackerStub for every request, needing no
 * dependencies from the given scope.
 */
package com.fenvevo.merchant.reader.tracking.stub;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link AnalyticsTrackerStub AnalyticsTrackerStub}.
 */
public final class AnalyticsTrackerStub__Factory implements Factory<AnalyticsTrackerStub> {
  @Override
  public AnalyticsTrackerStub createInstance(Scope scope) {
    return new AnalyticsTrackerStub();
  }

  /**
   * The target scope is the caller's own scope, returned unchanged.
   */
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasSingletonAnnotation() {
    return false;
  }

  /**
   * Not releasable, not singleton, not scoped: all five checks answer false.
   */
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
