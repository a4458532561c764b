/*
 * Sends a reader's software update statuses to analytics, one event per change of status kind,
 * tagged with the reader's serial number and model.
 */
package reader.update

import android.content.Context
import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import card.reader.Device
import org.json.JSONObject
import readers.ItemStatus

/**
 * Reports one reader's software update to analytics (CardReader / SoftwareUpdate / Background):
 * Started, then Finished or Failed.
 */
class ReaderUpdateTracker(private val analytics: Analytics) {
    private var last: ItemStatus? = null

    fun onStatus(device: Device, status: ItemStatus) {
        val name = when (status) {
            is ItemStatus.Started -> "Started"
            is ItemStatus.Done -> "Finished"
            is ItemStatus.Error -> "Failed"
            else -> null
        }
        // Classes are compared, not values, so a repeated Started sends one event. Progress and
        // Busy send nothing but still replace last, so Started, Progress, Started sends Started
        // twice.
        if (name != null && last?.javaClass != status.javaClass) {
            analytics.send(AnalyticsEvent("CardReader", "SoftwareUpdate", "Background", name, JSONObject().apply {
                put("serialNumber", device.serialNumber)
                put("readerType", device.model.toString())
            }))
        }
        last = status
    }
}

object ReaderUpdateFactory {
    fun create(analytics: Analytics, context: Context): ReaderUpdateTracker = ReaderUpdateTracker(analytics)
}
