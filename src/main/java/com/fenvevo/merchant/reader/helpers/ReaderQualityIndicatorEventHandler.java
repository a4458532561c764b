/*
 * Receives preferences, a card reader helper and a monitoring logger by field injection; its empty
 * injectable constructor lets it be created before those fields are set.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import javax.inject.Inject;

public class ReaderQualityIndicatorEventHandler {
  @Inject
  ReaderPreferencesManager mReaderPreferencesManager;

  @Inject
  CardReaderHelper mCardReaderHelper;

  @Inject
  PythiaMonitoringLogger mPythiaMonitoringLogger;

  @Inject
  public ReaderQualityIndicatorEventHandler() {
  }
}
