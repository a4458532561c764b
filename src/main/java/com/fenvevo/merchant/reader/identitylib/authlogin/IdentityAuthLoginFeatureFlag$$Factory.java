package com.fenvevo.merchant.reader.identitylib.authlogin;

import bj.a_2;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import fd.DismissTexts;

import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link IdentityAuthLoginFeatureFlag IdentityAuthLoginFeatureFlag}.
 */
public final class IdentityAuthLoginFeatureFlag$$Factory implements a_2<IdentityAuthLoginFeatureFlag> {

  @Override
  public IdentityAuthLoginFeatureFlag createInstance(Scope scope) {
    {
      // getTargetScope returns the given scope unchanged, so all three dependencies come from that
      // scope.
      Scope targetScope = getTargetScope(scope);
      ConfigProvider configProvider$$local0 = targetScope.b(ConfigProvider.class);
      DismissTexts remoteConfiguration$$local1 = targetScope.b(DismissTexts.class);
      IdentityPreferencesManager identityPreferencesManager$$local2 = targetScope.b(IdentityPreferencesManager.class);
      // Arguments follow the constructor's order: config, remote configuration, preferences.
      return new IdentityAuthLoginFeatureFlag(configProvider$$local0, remoteConfiguration$$local1, identityPreferencesManager$$local2);
    }
  }


  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }


  /**
   * Neither annotation is reported, so the instance is not bound as a singleton in a scope.
   */
  @Override
  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }
  }
