/*
 * Turns timing events into the JSON that the TRACKING service's metrics path takes; any other
 * event encodes to null and is not queued here.
 */
package app.analytics

import app.core.UserAgentInfo
import app.network2.UrlProvider
import org.json.JSONObject

/**
 * The timings ([TimedEvent]): posted to the TRACKING service's "metrics".
 */
class AnalyticsSink private constructor(private val uploader: AnalyticsUploader) : Analytics.Destination {

    /**
     * durationMs is endTime minus startTime, so 1000 to 1450 gives 450. Only a card payment sends
     * a tag, and reason appears only on a Failure.
     */
    override fun encode(event: Any): JSONObject? = when (event) {
        is TimedEvent -> JSONObject()
            .put("operation", event.operation.name)
            .put("tag", (event.operation as? TimedOperation.CardPayment)?.tag)
            .put("durationMs", event.endTime - event.startTime)
            .put("startTime", event.startTime)
            .put("success", event.result is EventResult.Success)
            .putOpt("reason", (event.result as? EventResult.Failure)?.reason)
        else -> null
    }

    override fun upload(events: List<JSONObject>) = uploader.upload(events)

    companion object {
        fun create(environment: UrlProvider, userAgentInfo: UserAgentInfo) =
            AnalyticsSink(AnalyticsUploader(environment, userAgentInfo, "metrics"))
    }
}
