package com.fenvevo.base.analytics.monitoring

/**
 * One monitoring event: its level, message, string tags and, optionally, the metric it counts in.
 */
data class PythiaLogEvent @JvmOverloads constructor(
    val type: LogType,
    val message: String,
    val tags: Map<String, String?> = emptyMap(),
    val metric: PythiaMetric? = null,
)
