package app.reader2

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.reader2.ReaderSession.ReaderState
import org.json.JSONObject
import java.util.UUID

/**
 * Reports the pairing flow's outcome to analytics (CardReader / Pairing / ReaderSettings), tagged
 * with the pairing session's id: a reader paired, pairing failed, or the requirements refused.
 */
class SettingsListener private constructor(private val uuid: UUID, private val analytics: Analytics) {

    fun onStateChanged(previous: ReaderState, current: ReaderState) {
        val name = when {
            current is ReaderState.BondSuccess && previous !is ReaderState.BondSuccess -> "Succeeded"
            current is ReaderState.BondFailed && previous !is ReaderState.BondFailed -> "Failed"
            current is ReaderState.RequirementsDenied && previous !is ReaderState.RequirementsDenied -> "RequirementsDenied"
            else -> return
        }
        analytics.send(AnalyticsEvent("CardReader", "Pairing", "ReaderSettings", name, JSONObject().apply {
            put("sessionId", uuid.toString())
            if (current is ReaderState.BondFailed) put("error", current.failure.toString())
        }))
    }

    companion object {
        fun create(uuid: UUID, analytics: Analytics): SettingsListener = SettingsListener(uuid, analytics)
    }
}
