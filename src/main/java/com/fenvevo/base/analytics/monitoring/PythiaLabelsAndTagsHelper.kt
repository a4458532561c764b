/*
 * Builds string maps for monitoring events: error tags from a throwable, and labels for the metric
 * of a mobile login step.
 */
package com.fenvevo.base.analytics.monitoring

/**
 * Builds the tags and metric labels that monitoring events carry.
 */
open class PythiaLabelsAndTagsHelper {

    /**
     * No throwable gives no tags.
     */
    fun createErrorTags(throwable: Throwable?): Map<String, String> =
        if (throwable == null) {
            emptyMap()
        } else {
            // error_domain is the simple class name, such as IOException, and a null message
            // becomes an empty string.
            mapOf(
                "error_domain" to throwable.javaClass.simpleName,
                "error_message" to throwable.message.orEmpty(),
            )
        }

    /**
     * A null country is sent as "n/a", and the flags become "true" or "false".
     */
    fun createMobileLoginStepMetricLabels(
        cubeLogin: Boolean,
        step: String,
        country: String?,
        success: Boolean,
        remoteConfig: Boolean,
    ): Map<String, String> = mapOf(
        "cube_login" to cubeLogin.toString(),
        "step" to step,
        "country" to (country ?: "n/a"),
        "success" to success.toString(),
        "remote_config" to remoteConfig.toString(),
    )
}
