package com.fenvevo.merchant.reader.tracking.stub;

import analytics.AnalyticsTracker;

/**
 * The SDK tracks no analytics for the reader module.
 */
public class AnalyticsTrackerStub implements AnalyticsTracker {
}
