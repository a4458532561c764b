package com.fenvevo.merchant.reader.tracking.stub;

import com.fenvevo.base.analytics.reporting.CrashTracker;

/**
 * The SDK reports no crashes of its own; exceptions are dropped.
 */
public class CrashTrackerStub implements CrashTracker {
  @Override
  public void logException(Throwable throwable) {
  }
}
