package com.fenvevo.merchant.reader.util;

public final class FeatureUtils {
  private FeatureUtils() {
  }

  /**
   * Development feature switches; none is on in the SDK build.
   */
  public static boolean isFeatureEnabled(String feature) {
    return false;
  }
}
