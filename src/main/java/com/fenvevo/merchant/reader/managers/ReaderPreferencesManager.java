/*
 * Holds SharedPreferences and a Context that Toothpick sets by field injection after construction;
 * until then both are null.
 */
package com.fenvevo.merchant.reader.managers;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

public class ReaderPreferencesManager {
  @Inject
  SharedPreferences mPreferences;

  @Inject
  Context mContext;
}
