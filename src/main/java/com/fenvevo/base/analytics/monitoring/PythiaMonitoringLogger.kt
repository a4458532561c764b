package com.fenvevo.base.analytics.monitoring

/**
 * Sends monitoring events to Pythia. Reader events come from the merchant reader module.
 */
interface PythiaMonitoringLogger {

    fun logEvent(event: PythiaLogEvent)

    fun logReaderEvent(event: PythiaLogEvent)

    fun createMetricWithLabels(pythiaName: String, labels: Map<String, String>): PythiaMetric =
        PythiaMetric(pythiaName, labels)
}
