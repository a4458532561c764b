/*
 * Tells Toothpick how to build a reader helper from a monitoring logger and a labels and tags
 * helper.
 */
package com.fenvevo.merchant.reader.helpers;

import toothpick.Factory;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import toothpick.Scope;

/**
 * Both dependencies resolve from the scope passed in, since getTargetScope returns it unchanged.
 * Both annotation checks report false.
 */
public final class PythiaReaderHelper__Factory implements Factory<PythiaReaderHelper> {
  /**
   * Builds a new helper on every call, because no singleton or scope annotation is reported.
   * getTargetScope is called once per argument and returns the same scope both times.
   */
  @Override
  public PythiaReaderHelper createInstance(Scope scope) {
    return new PythiaReaderHelper(getTargetScope(scope).getInstance(PythiaMonitoringLogger.class)
        ,
        getTargetScope(scope).getInstance(PythiaLabelsAndTagsHelper.class)
        );
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * Like the four checks below, this reports no annotation, so Toothpick keeps no cached helper
   * for any scope.
   */
  @Override
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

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
  public boolean hasProvidesReleasableAnnotation() {
    return false;
  }
}
