package com.fenvevo.merchant.reader.helpers;

import ye.a_2;

/**
 * This writes the field directly, so mBluetoothHelper must stay non-private and keep its name.
 */
public final class CardReaderHelper_MembersInjector implements a_2<CardReaderHelper> {
  private final mg.a_2<BluetoothHelper> mBluetoothHelperProvider;

  public CardReaderHelper_MembersInjector(mg.a_2<BluetoothHelper> mBluetoothHelperProvider) {
    this.mBluetoothHelperProvider = mBluetoothHelperProvider;
  }

  public static a_2<CardReaderHelper> create(
      mg.a_2<BluetoothHelper> mBluetoothHelperProvider) {
    return new CardReaderHelper_MembersInjector(mBluetoothHelperProvider);
  }

  @Override
  public void injectMembers(CardReaderHelper instance) {
    // The provider is read on every call. Whether callers share one BluetoothHelper depends on
    // that provider.
    injectMBluetoothHelper(instance, mBluetoothHelperProvider.get());
  }

  public static void injectMBluetoothHelper(CardReaderHelper instance,
      BluetoothHelper mBluetoothHelper) {
    instance.mBluetoothHelper = mBluetoothHelper;
  }
}
