package app.tracking

import app.analytics.Analytics

/** The host-facing event sink that the running SDK hands out: events go to [analytics]. */
class EventTracker private constructor(val analytics: Analytics) {

    companion object {
        fun create(analytics: Analytics) = EventTracker(analytics)
    }
}
