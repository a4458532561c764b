/*
 * Holds only a Bluetooth helper, set by field injection after construction.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Inject;

public class CardReaderHelper {
  @Inject
  BluetoothHelper mBluetoothHelper;
}
