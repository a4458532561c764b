/*
 * Field injector for CardReaderHelper: injectMembers pulls one BluetoothHelper from the stored
 * provider on each call and writes it into the instance's mBluetoothHelper field.
 */
package com.fenvevo.merchant.reader.helpers;

import dagger.MembersInjector;

public final class CardReaderHelper_MembersInjector implements MembersInjector<CardReaderHelper> {
  private final javax.inject.Provider<BluetoothHelper> mBluetoothHelperProvider;

  public CardReaderHelper_MembersInjector(javax.inject.Provider<BluetoothHelper> mBluetoothHelperProvider) {
    this.mBluetoothHelperProvider = mBluetoothHelperProvider;
  }

  public static MembersInjector<CardReaderHelper> create(
      javax.inject.Provider<BluetoothHelper> mBluetoothHelperProvider) {
    return new CardReaderHelper_MembersInjector(mBluetoothHelperProvider);
  }

  @Override
  public void injectMembers(CardReaderHelper instance) {
    injectMBluetoothHelper(instance, mBluetoothHelperProvider.get());
  }

  /**
   * Static, so callers can set the field without holding an injector; the target field must be
   * non-private and reachable from this package.
   */
  public static void injectMBluetoothHelper(CardReaderHelper instance,
      BluetoothHelper mBluetoothHelper) {
    instance.mBluetoothHelper = mBluetoothHelper;
  }
}
