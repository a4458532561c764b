/*
 * Builds one counter under the token refresh metric name, tagged with the refresh outcome and the
 * error type.
 */
package com.fenvevo.identity.tracking

import com.fenvevo.base.analytics.monitoring.PythiaMetric
import com.fenvevo.identity.auth.data.network.model.TokenError
import com.fenvevo.identity.helper.PythiaMonitoringHelper

/**
 * The automatic refresh's outcome, counted in the same metric as other token refreshes.
 */
internal class RefreshTokenMetric(success: Boolean, error: TokenError? = null) {

    val name: String = PythiaMonitoringHelper.PYTHIA_MESSAGE_MOBILE_IDENTITY_TOKEN_REFRESH

    /**
     * The error tag is the error's simple class name, or n/a when error is null, so a successful
     * refresh with no error gives success "true" and "n/a".
     */
    val counterMetric = PythiaMetric(
        PythiaMonitoringHelper.PYTHIA_NAME_MOBILE_IDENTITY_TOKEN_REFRESH,
        mapOf(
            "success" to success.toString(),
            PythiaMonitoringHelper.PYTHIA_LOG_ERROR_TYPE to (error?.javaClass?.simpleName ?: "n/a"),
        ),
    )
}
