/*
 * Keeps the injected SharedPreferences and IdentityModel in final fields. Its Toothpick factory
 * fetches both from the requesting scope and passes them in constructor order, preferences first.
 */
package com.fenvevo.merchant.reader.identitylib.managers;

import android.content.SharedPreferences;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import javax.inject.Inject;

public class PaxStoneMigrationPreferencesManager {
  private final SharedPreferences mSharedPreferences;
  private final IdentityModel mIdentityModel;

  @Inject
  public PaxStoneMigrationPreferencesManager(SharedPreferences sharedPreferences,
      IdentityModel identityModel) {
    mSharedPreferences = sharedPreferences;
    mIdentityModel = identityModel;
  }
}
