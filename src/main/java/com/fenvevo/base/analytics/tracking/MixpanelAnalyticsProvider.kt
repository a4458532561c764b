/*
 * A class with no members, state or constructor parameters.
 */
package com.fenvevo.base.analytics.tracking

class MixpanelAnalyticsProvider
