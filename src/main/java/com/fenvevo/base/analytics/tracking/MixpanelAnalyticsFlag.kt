/*
 * An interface that declares no members, so implementing it adds no methods.
 */
package com.fenvevo.base.analytics.tracking

interface MixpanelAnalyticsFlag
