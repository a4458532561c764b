/*
 * Turns a device registration outcome into one INFO event named "register_device", sent through
 * logReaderEvent. Every detail is carried as a string tag and no metric is attached.
 */
package com.fenvevo.identity.mfa

import com.fenvevo.base.analytics.monitoring.LogType
import com.fenvevo.base.analytics.monitoring.PythiaLogEvent
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger
import javax.inject.Inject

internal class RegistrationFlowPythiaTrackingImpl @Inject constructor(
    private val pythiaMonitoringLogger: PythiaMonitoringLogger,
) : RegistrationFlowPythiaTracking {

    override fun logRegisterDevice(
        afterLogin: Boolean,
        success: Boolean,
        errorCode: Int?,
        errorDescription: String?,
    ) {
        pythiaMonitoringLogger.logReaderEvent(
            PythiaLogEvent(
                type = LogType.INFO,
                message = "register_device",
                tags = mutableMapOf<String, String>().apply {
                    // A success event carries only after_login and success; the error fields are
                    // added only on failure.
                    put("after_login", if (afterLogin) "true" else "false")
                    if (success) {
                        put("success", "true")
                    } else {
                        // A null code becomes the text "null" through the string template, while a
                        // null description becomes an empty string.
                        put("error_code", "$errorCode")
                        put("error_description", errorDescription.orEmpty())
                        put("success", "false")
                    }
                },
            ),
        )
    }
}
