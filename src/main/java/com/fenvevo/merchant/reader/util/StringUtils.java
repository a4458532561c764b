package com.fenvevo.merchant.reader.util;

public final class StringUtils {
  private StringUtils() {
  }

  /**
   * Two nulls are equal; a null and a string are not.
   */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
