/*
 * Lets a Toothpick scope build AutoReceiptFeatureFlag: createInstance looks up the remote
 * configuration and identity model in the scope and passes them to the constructor. Every
 * annotation query returns false and getTargetScope returns its argument unchanged, so this
 * factory neither ties the flag to a particular scope nor marks it as a singleton or releasable
 * instance.
 */
package com.fenvevo.merchant.reader.autoreceipt;

import toothpick.Factory;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import analytics.RemoteConfiguration;

import toothpick.Scope;

public final class AutoReceiptFeatureFlag__Factory implements Factory<AutoReceiptFeatureFlag> {
  @Override
  public AutoReceiptFeatureFlag createInstance(Scope scope) {
    // Because getTargetScope returns the scope it is given, both lookups below run in the caller's
    // own scope.
    scope = getTargetScope(scope);
    RemoteConfiguration remoteConfig = scope.getInstance(RemoteConfiguration.class);
    IdentityModel identityModel = scope.getInstance(IdentityModel.class);
    AutoReceiptFeatureFlag autoReceiptFeatureFlag = new AutoReceiptFeatureFlag(remoteConfig, identityModel);
    return autoReceiptFeatureFlag;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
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
