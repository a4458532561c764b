package com.fenvevo.base.analytics.monitoring

/**
 * A Pythia metric: its name and the labels it is counted under.
 */
data class PythiaMetric(
    val pythiaName: String,
    val labels: Map<String, String>,
)
