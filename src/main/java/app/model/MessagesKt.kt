/*
 * Converts socket text frames to and from the message models. parseIncoming reads the JSON and
 * checks for an action of PING before anything else. It then picks a model from the status field
 * combined with respondingTo, and returns null for combinations it does not recognise so callers
 * can drop them. serialize builds outbound JSON for a subscription or a pong, and toError maps
 * numeric payload codes to failure kinds.
 */
package app.model

import app.json.optStringOrNull
import app.model.QrcClient.ClientFailure
import org.json.JSONObject

/**
 * JSONObject(text) throws JSONException on malformed text, and getJSONObject, getString and getInt
 * throw when a required payload field is absent, so such frames raise rather than return null.
 */
internal fun parseIncoming(text: String): IncomingMessage? {
    val json = JSONObject(text)
    if (json.optStringOrNull("action") == "PING") {
        return IncomingMessage.Ping
    }
    val responseTo = json.optStringOrNull("respondingTo")
    val actionTo = json.optStringOrNull("status")
    // ERROR, FAILED and TIMED_OUT produce Failed whatever respondingTo holds; every other status
    // also needs a matching respondingTo, e.g. status CONFIRMED with STATE_CHANGE yields Scanned,
    // but OK with STATE_CHANGE yields null.
    return when (actionTo) {
        "OK" -> {
            when (responseTo) {
                "SUBSCRIBE" -> IncomingMessage.Subscribed(
                    sessionUuid = json.getJSONObject("payload").getString("qrcSessionUuid")
                )

                else -> null
            }
        }

        "CONFIRMED" -> {
            when (responseTo) {
                "STATE_CHANGE" -> IncomingMessage.Scanned
                else -> null
            }
        }

        "PROCESSED" -> {
            when (responseTo) {
                "STATE_CHANGE" -> IncomingMessage.Processed
                else -> null
            }
        }

        "COMPLETED" -> {
            when (responseTo) {
                "STATE_CHANGE" -> IncomingMessage.Completed(
                    json.getJSONObject("payload").getString("ack_url")
                )

                else -> null
            }
        }

        "SCANNED" -> {
            // SCANNED and CONFIRMED both map to the same Scanned message.
            when (responseTo) {
                "STATE_CHANGE" -> IncomingMessage.Scanned
                else -> null
            }
        }

        "ERROR" -> IncomingMessage.Failed(
            error = json.getJSONObject("payload").getInt("code").toError(),
            message = json.optJSONObject("payload")?.optString("message")
        )

        "CANCELLED" -> {
            when (responseTo) {
                "STATE_CHANGE" -> IncomingMessage.Failed(
                    error = ClientFailure.CancelledFailure,
                    message = json.optJSONObject("payload")?.optString("message")
                )

                else -> null
            }
        }

        "FAILED" -> IncomingMessage.Failed(
            error = ClientFailure.GeneralFailure,
            message = json.optJSONObject("payload")?.optString("message")
        )

        "TIMED_OUT" -> IncomingMessage.Failed(
            error = ClientFailure.TimeoutFailure,
            message = json.optJSONObject("payload")?.optString("message")
        )

        else -> null
    }
}

/**
 * Subscribe becomes {"action":"SUBSCRIBE","payload":{"qrcSessionUuid":…}}; Pong answers a ping
 * with action PONG and respondingTo PING.
 */
internal fun serialize(message: OutgoingMessage): JSONObject = when (message) {
    is OutgoingMessage.Subscribe -> JSONObject().apply {
        this.put("action", "SUBSCRIBE")
        this.put("payload", JSONObject().apply {
            this.put("qrcSessionUuid", message.sessionUuid)
        })
    }
    OutgoingMessage.Pong -> JSONObject().apply {
        this.put("action", "PONG")
        this.put("respondingTo", "PING")
    }
}

/**
 * Codes without a dedicated failure keep their number, e.g. 404 becomes UnknownFailure(404).
 */
private fun Int.toError() = when (this) {
    500 -> ClientFailure.FailedToHandleFailure
    1011 -> ClientFailure.CaptureIssueFailure
    1012 -> ClientFailure.IllegalStateFailure
    else -> ClientFailure.UnknownFailure(this)
}
