/*
 * Implementation of MixpanelAnalyticsFlag that overrides nothing, so any interface defaults apply.
 */
package com.fenvevo.merchant.reader.tracking.stub;

import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsFlag;

public class MixpanelAnalyticsFlagStub implements MixpanelAnalyticsFlag {
}
