/*
 * Toothpick route to PaxStoneMigrationPreferencesManager: createInstance pulls SharedPreferences
 * and IdentityModel from the scope it receives and passes them to the constructor. getTargetScope
 * returns the given scope unchanged, and every annotation query returns false, so no singleton,
 * scope or release rule is attached to the managers it makes.
 */
package com.fenvevo.merchant.reader.identitylib.managers;

import android.content.SharedPreferences;

import toothpick.Factory;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link PaxStoneMigrationPreferencesManager PaxStoneMigrationPreferencesManager}.
 */
public final class PaxStoneMigrationPreferencesManager__Factory implements Factory<PaxStoneMigrationPreferencesManager> {

  @Override
  public PaxStoneMigrationPreferencesManager createInstance(Scope scope) {
    {
      // Both dependencies are resolved from this scope, so the scope passed in must be able to
      // supply a SharedPreferences and an IdentityModel.
      Scope targetScope = getTargetScope(scope);
      SharedPreferences sharedPreferences$$local0 = targetScope.getInstance(SharedPreferences.class);
      IdentityModel identityModel$$local1 = targetScope.getInstance(IdentityModel.class);
      return new PaxStoneMigrationPreferencesManager(sharedPreferences$$local0, identityModel$$local1);
    }
  }


  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }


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
