/*
 * Lets Toothpick build IdentityAuthLoginFeatureFlag by resolving its three constructor
 * dependencies from the scope it is given. getTargetScope returns that same scope, so lookups
 * happen where the request was made rather than in some other scope. Every annotation query
 * answers false, so this factory attaches no singleton, scope or release policy to the flags it
 * creates.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin;

import toothpick.Factory;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import analytics.RemoteConfiguration;

import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link IdentityAuthLoginFeatureFlag IdentityAuthLoginFeatureFlag}.
 */
public final class IdentityAuthLoginFeatureFlag__Factory implements Factory<IdentityAuthLoginFeatureFlag> {

  @Override
  public IdentityAuthLoginFeatureFlag createInstance(Scope scope) {
    {
      // Routing through getTargetScope keeps the choice of lookup scope in one method. The three
      // getInstance calls then run in constructor order.
      Scope targetScope = getTargetScope(scope);
      ConfigProvider configProvider$$local0 = targetScope.getInstance(ConfigProvider.class);
      RemoteConfiguration remoteConfiguration$$local1 = targetScope.getInstance(RemoteConfiguration.class);
      IdentityPreferencesManager identityPreferencesManager$$local2 = targetScope.getInstance(IdentityPreferencesManager.class);
      return new IdentityAuthLoginFeatureFlag(configProvider$$local0, remoteConfiguration$$local1, identityPreferencesManager$$local2);
    }
  }


  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }


  /**
   * All five annotation queries return false, matching a class that carries no singleton, scope or
   * releasable annotation.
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
