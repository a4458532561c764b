/*
 * Implements PythiaMonitoringLogger with two empty methods, so both general and reader events are
 * discarded, whatever event is passed, null included.
 */
package com.fenvevo.merchant.reader.tracking.stub;

import com.fenvevo.base.analytics.monitoring.PythiaLogEvent;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

/**
 * The SDK sends no events to Pythia.
 */
public class PythiaMonitoringLoggerStub implements PythiaMonitoringLogger {
  @Override
  public void logEvent(PythiaLogEvent event) {
  }

  @Override
  public void logReaderEvent(PythiaLogEvent event) {
  }
}
