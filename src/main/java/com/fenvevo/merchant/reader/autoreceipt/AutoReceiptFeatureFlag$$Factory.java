package com.fenvevo.merchant.reader.autoreceipt;

import bj.a_2;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import platform.RemoteConfig;

import toothpick.Scope;

/**
 * Both scope flags return false, so every request builds a new flag from the scope passed in.
 */
public final class AutoReceiptFeatureFlag$$Factory implements a_2<AutoReceiptFeatureFlag> {
  @Override
  public AutoReceiptFeatureFlag createInstance(Scope scope) {
    scope = getTargetScope(scope);
    RemoteConfig remoteConfig = scope.getInstance(RemoteConfig.class);
    IdentityModel identityModel = scope.getInstance(IdentityModel.class);
    AutoReceiptFeatureFlag autoReceiptFeatureFlag = new AutoReceiptFeatureFlag(remoteConfig, identityModel);
    return autoReceiptFeatureFlag;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  /**
   * Returns the given scope unchanged, so dependencies resolve from the caller's scope.
   */
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
