package com.fenvevo.merchant.reader.identitylib.managers;

import android.content.SharedPreferences;

import bj.a_2;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import toothpick.Scope;

/**
 * Factory class used by Toothpick to instantiate dependencies
 * of type {@link PaxStoneMigrationPreferencesManager PaxStoneMigrationPreferencesManager}.
 */
public final class PaxStoneMigrationPreferencesManager$$Factory implements a_2<PaxStoneMigrationPreferencesManager> {

  @Override
  public PaxStoneMigrationPreferencesManager createInstance(Scope scope) {
    {
      // getTargetScope returns the given scope unchanged, so both dependencies come from that
      // scope.
      Scope targetScope = getTargetScope(scope);
      SharedPreferences sharedPreferences$$local0 = targetScope.b(SharedPreferences.class);
      IdentityModel identityModel$$local1 = targetScope.b(IdentityModel.class);
      // Argument order follows the constructor: preferences first, then the identity model.
      return new PaxStoneMigrationPreferencesManager(sharedPreferences$$local0, identityModel$$local1);
    }
  }


  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }


  /**
   * No scope or singleton annotation is reported, so the instance is not bound as a singleton in a
   * scope.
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
