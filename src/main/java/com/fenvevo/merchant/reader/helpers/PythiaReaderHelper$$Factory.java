package com.fenvevo.merchant.reader.helpers;

import bj.a_2;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import toothpick.Scope;

/**
 * Both dependencies resolve from the scope passed in, since getTargetScope returns it unchanged.
 * Both annotation checks report false.
 */
public final class PythiaReaderHelper$$Factory implements a_2<PythiaReaderHelper> {
  @Override
  public PythiaReaderHelper createInstance(Scope scope) {
    return new PythiaReaderHelper(getTargetScope(scope).b(PythiaMonitoringLogger.class)
        ,
        getTargetScope(scope).b(PythiaLabelsAndTagsHelper.class)
        );
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }
}
