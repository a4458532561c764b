/*
 * Turns product and card reader events into the JSON that the TRACKING service's events path
 * takes. Every other event encodes to null, so it is never queued for this destination.
 */
package app.analytics

import app.core.UserAgentInfo
import app.network2.UrlProvider
import org.json.JSONObject

/**
 * The product events ([AnalyticsEvent], [ReaderEvent]): posted to the TRACKING service's "events".
 */
class AnalyticsBackend private constructor(private val uploader: AnalyticsUploader) : Analytics.Destination {

    /**
     * The timestamp is taken when Analytics queues the event, not when it happened; a
     * ReaderEvent's category is always CardReader.
     */
    override fun encode(event: Any): JSONObject? = when (event) {
        is AnalyticsEvent -> JSONObject()
            .put("category", event.category)
            .put("feature", event.feature)
            .put("source", event.source)
            .put("name", event.name)
            .put("data", event.data)
            .put("timestamp", System.currentTimeMillis())
        is ReaderEvent -> JSONObject()
            .put("category", "CardReader")
            .put("name", event.name)
            .put("timestamp", System.currentTimeMillis())
        else -> null
    }

    /**
     * Returns the uploader's answer; an IOException from it reaches Analytics, which keeps the
     * batch for the next upload.
     */
    override fun upload(events: List<JSONObject>) = uploader.upload(events)

    companion object {
        fun create(environment: UrlProvider, userAgentInfo: UserAgentInfo) =
            AnalyticsBackend(AnalyticsUploader(environment, userAgentInfo, "events"))
    }
}
