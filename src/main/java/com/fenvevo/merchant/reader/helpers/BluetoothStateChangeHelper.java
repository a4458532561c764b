/*
 * Holds no state; injection builds it through its empty constructor.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Inject;

public class BluetoothStateChangeHelper {
  @Inject
  public BluetoothStateChangeHelper() {
  }
}
