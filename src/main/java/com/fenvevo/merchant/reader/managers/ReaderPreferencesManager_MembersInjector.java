/*
 * Sets the SharedPreferences and Context fields of an existing ReaderPreferencesManager, which is
 * not created here. injectMembers reads one value from each provider, preferences first, then
 * context, and passes them to the static setters. Those setters assign the fields directly, so the
 * fields have to remain non-private and in this package.
 */
package com.fenvevo.merchant.reader.managers;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReaderPreferencesManager_MembersInjector implements MembersInjector<ReaderPreferencesManager> {
  private final Provider<SharedPreferences> mPreferencesProvider;

  private final Provider<Context> mContextProvider;

  public ReaderPreferencesManager_MembersInjector(Provider<SharedPreferences> mPreferencesProvider,
      Provider<Context> mContextProvider) {
    this.mPreferencesProvider = mPreferencesProvider;
    this.mContextProvider = mContextProvider;
  }

  @Override
  public void injectMembers(ReaderPreferencesManager instance) {
    injectMPreferences(instance, mPreferencesProvider.get());
    injectMContext(instance, mContextProvider.get());
  }

  public static MembersInjector<ReaderPreferencesManager> create(
      Provider<SharedPreferences> mPreferencesProvider, Provider<Context> mContextProvider) {
    return new ReaderPreferencesManager_MembersInjector(mPreferencesProvider, mContextProvider);
  }

  /**
   * Overwrites any earlier value without checks, so calling injectMembers twice replaces both
   * fields with fresh provider results.
   */
  public static void injectMPreferences(ReaderPreferencesManager instance,
      SharedPreferences mPreferences) {
    instance.mPreferences = mPreferences;
  }

  public static void injectMContext(ReaderPreferencesManager instance, Context mContext) {
    instance.mContext = mContext;
  }
}
