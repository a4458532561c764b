/*
 * Reports authentication failures and token refresh outcomes to the Pythia monitoring logger,
 * sending one event per call. Each method builds an INFO PythiaLogEvent. Its tags come from the
 * throwable through the labels-and-tags helper, and its metric is created by the logger from a
 * name and labels. The two failure methods share the "mobile_login_steps" metric and differ only
 * in the step name passed to the label builder. Token refresh uses its own metric name and a
 * two-entry label map. The helper keeps no state, so the calls may come in any order.
 */
package com.fenvevo.identity.helper

import com.fenvevo.base.analytics.monitoring.LogType
import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper
import com.fenvevo.base.analytics.monitoring.PythiaLogEvent
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger
import javax.inject.Inject

internal open class PythiaMonitoringHelper @Inject constructor(
    private val pythiaLogger: PythiaMonitoringLogger,
    private val pythiaLabelsAndTagsHelper: PythiaLabelsAndTagsHelper,
) : MonitoringHelper {

    /**
     * The positional arguments go to createMobileLoginStepMetricLabels unchanged, with only the
     * step name "auth" set here; how each flag is read is up to that builder.
     */
    override fun logFailedAuth(throwable: Throwable?) {
        pythiaLogger.logEvent(
            PythiaLogEvent(
                type = LogType.INFO,
                message = "Mobile Login Steps",
                tags = pythiaLabelsAndTagsHelper.createErrorTags(throwable),
                metric = pythiaLogger.createMetricWithLabels(
                    pythiaName = "mobile_login_steps",
                    labels = pythiaLabelsAndTagsHelper.createMobileLoginStepMetricLabels(
                        false,
                        "auth",
                        null,
                        false,
                        true,
                    ),
                ),
            ),
        )
    }

    override fun logFailedGetDiscoveryConfig(throwable: Throwable?) {
        pythiaLogger.logEvent(
            PythiaLogEvent(
                type = LogType.INFO,
                message = "Mobile Login Steps",
                tags = pythiaLabelsAndTagsHelper.createErrorTags(throwable),
                metric = pythiaLogger.createMetricWithLabels(
                    pythiaName = "mobile_login_steps",
                    labels = pythiaLabelsAndTagsHelper.createMobileLoginStepMetricLabels(
                        false,
                        "getDiscoveryConfig",
                        null,
                        false,
                        true,
                    ),
                ),
            ),
        )
    }

    /**
     * Labels are strings. For example, success = false gives success "false" and error_type
     * "invalid_token", whatever the throwable was, while success = true gives "true" and "n/a".
     */
    override fun logTokenRefreshResult(success: Boolean, throwable: Throwable?) {
        pythiaLogger.logEvent(
            PythiaLogEvent(
                type = LogType.INFO,
                message = PYTHIA_MESSAGE_MOBILE_IDENTITY_TOKEN_REFRESH,
                tags = pythiaLabelsAndTagsHelper.createErrorTags(throwable),
                metric = pythiaLogger.createMetricWithLabels(
                    pythiaName = PYTHIA_NAME_MOBILE_IDENTITY_TOKEN_REFRESH,
                    labels = hashMapOf(
                        "success" to if (success) "true" else "false",
                        PYTHIA_LOG_ERROR_TYPE to if (success) "n/a" else PYTHIA_LOG_INVALID_TOKEN,
                    ),
                ),
            ),
        )
    }

    companion object {
        const val PYTHIA_NAME_MOBILE_IDENTITY_TOKEN_REFRESH = "mobile_identity_token_refresh"
        const val PYTHIA_MESSAGE_MOBILE_IDENTITY_TOKEN_REFRESH = "Mobile Identity Token Refresh"
        const val PYTHIA_LOG_ERROR_TYPE = "error_type"
        const val PYTHIA_LOG_INVALID_TOKEN = "invalid_token"
    }
}
