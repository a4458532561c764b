package app.tracking

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import org.json.JSONObject

/** Sends the SDK's account events (sign-in state seen by the SDK) to analytics. */
interface Tracker {
    fun track(name: String, data: JSONObject = JSONObject())

    companion object
}

object TrackerFactory {
    fun create(type: Tracker.Companion, analytics: Analytics): Tracker = object : Tracker {
        override fun track(name: String, data: JSONObject) =
            analytics.track(AnalyticsEvent("Payments", "Account", "Background", name, data))
    }
}
