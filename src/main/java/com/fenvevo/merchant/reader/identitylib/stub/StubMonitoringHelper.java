/*
 * Implements MonitoringHelper with three empty methods, so auth failures, discovery config
 * failures and token refresh results are all dropped.
 */
package com.fenvevo.merchant.reader.identitylib.stub;

import com.fenvevo.identity.helper.MonitoringHelper;

/**
 * Reports nothing.
 */
public class StubMonitoringHelper implements MonitoringHelper {
  @Override
  public void logFailedAuth(Throwable throwable) {
  }

  @Override
  public void logFailedGetDiscoveryConfig(Throwable throwable) {
  }

  @Override
  public void logTokenRefreshResult(boolean success, Throwable throwable) {
  }
}
