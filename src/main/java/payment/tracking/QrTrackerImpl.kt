/*
 * Reports QR payment screen and outcome events to analytics for one payment session. Every public
 * tracking method funnels into sendEvent, which tags the event with the session's two labels and a
 * JSON payload. The only mutable state is the set of one-shot event names, so duplicates are
 * suppressed per tracker instance, not across instances.
 */
package payment.tracking

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.connection.PaymentFailure
import app.core.UserAgentInfo
import org.json.JSONObject

/**
 * Tracks QR code payment events through [Analytics].
 */
internal class QrTrackerImpl(
    private val paymentSessionId: String,
    private val session: SessionInfo,
    private val sdkInfo: UserAgentInfo,
    private val analytics: Analytics
) : QrTracker {

    /**
     * Events that we want to prevent from tracking more than once.
     */
    private val trackedEvents: MutableSet<String> = mutableSetOf()

    /**
     * putOpt leaves out any key whose value is null, so the payload holds only the fields actually
     * supplied. sessionId defaults to this tracker's session.
     */
    private fun sendEvent(
        eventName: String,
        sessionId: String? = paymentSessionId,
        webSocketErrorType: String? = null,
        type: String? = null,
    ) {
        val json = JSONObject().apply {
            putOpt("webSocketErrorType", webSocketErrorType)
            putOpt("paymentSessionId", sessionId)
            putOpt("sdkVersion", sdkInfo.sdkVersion)
            putOpt("type", type)
        }

        // Every event shares "APM" and the two session labels; only the event name and the payload
        // vary between calls.
        analytics.track(AnalyticsEvent(
            "APM",
            session.qrcActivationName,
            session.qrcName,
            eventName,
            json
        ))
    }

    override fun trackQrCodeViewed() {
        // add returns false when the name is already in the set, so a second call on the same
        // tracker sends nothing.
        if (trackedEvents.add("ViewedQRCode")) {
            sendEvent("ViewedQRCode")
        }
    }

    override fun trackNoLocation() {
        sendEvent("ViewedNoLocationAvailable")
    }

    override fun trackWebsocketError(webSocketErrorType: String?) {
        sendEvent("ViewedWebsocketError", webSocketErrorType = webSocketErrorType)
    }

    override fun trackWebsocketTimeout() {
        sendEvent("ViewedWebsocketTimeout")
    }

    override fun trackQrCodeGenerationFailed() {
        if (trackedEvents.add("ViewedQRCodeGenerationFailure")) {
            sendEvent("ViewedQRCodeGenerationFailure")
        }
    }

    override fun trackInfoScreenViewed() {
        sendEvent("ViewedInfoScreen")
    }

    override fun trackInfoScreenClosed() {
        sendEvent("ClosedInfoScreen")
    }

    override fun trackPaymentInfo(type: String?) {
        // A null type is reported as "N/A"; otherwise it is uppercased, e.g. "card" becomes
        // "CARD".
        val typeAsEvent = type?.uppercase() ?: "N/A"

        sendEvent("ViewedPaymentInfo", type = typeAsEvent)
    }

    override fun trackPaymentConfirmed() {
        sendEvent("ViewedPaymentConfirmed")
    }

    override fun trackInitializing() {
        sendEvent("ViewedInitializingTransaction")
    }

    override fun trackQrCodeScanned() {
        sendEvent("ViewedQRCodeScanned")
    }

    override fun trackPaymentAckStarted() {
        sendEvent("ViewedPaymentAckStarted")
    }

    override fun trackAmountBelowMinimum() {
        // A null sessionId omits paymentSessionId from this event's payload, as also happens for
        // AmountAboveMaximum.
        sendEvent("AmountBelowMinimum", sessionId = null)
    }

    override fun trackAmountAboveMaximum() {
        sendEvent("AmountAboveMaximum", sessionId = null)
    }

    override fun trackCancelledByMerchant() {
        sendEvent("ViewedCancelledByMerchant")
    }

    override fun trackCancelledByBuyer() {
        sendEvent("ViewedCancelledByBuyer")
    }

    /**
     * Uses the same failure-to-name mapping as trackPaymentFailure, so both send identical events
     * for the same failure.
     */
    override fun trackFailure(failure: PaymentFailure) {
        sendEvent(failure.name)
    }

    override fun trackPaymentFailure(failure: PaymentFailure) {
        sendEvent(failure.name)
    }

    /**
     * Several failures collapse onto one name. BelowMinimum, AboveMaximum and NotAuthenticated all
     * give "ViewedClientError", and FeatureNotEnabled, TechnicalError and SellerDataError all give
     * "ViewedSellerDataError". Some names match direct methods, e.g. Timeout sends the same
     * "ViewedWebsocketTimeout" as trackWebsocketTimeout.
     */
    private val PaymentFailure.name: String
        get() = when (this) {
            is PaymentFailure.ActivationNotCompleted -> "ViewedOnboardingNotCompleted"
            is PaymentFailure.BackendError -> "ViewedBackendError"
            is PaymentFailure.CancelledByBuyer -> "ViewedCancelledByBuyer"
            is PaymentFailure.CancelledByMerchant -> "ViewedCancelledByMerchant"
            is PaymentFailure.BelowMinimum,
            is PaymentFailure.AboveMaximum,
            is PaymentFailure.NotAuthenticated -> "ViewedClientError"
            is PaymentFailure.FeatureNotEnabled -> "ViewedSellerDataError"
            is PaymentFailure.LocationFetchFailed -> "ViewedNoLocationAvailable"
            is PaymentFailure.NetworkError -> "ViewedNetworkError"
            is PaymentFailure.TechnicalError -> "ViewedSellerDataError"
            is PaymentFailure.ProductWithoutDescription -> "ViewedMissingProductName"
            is PaymentFailure.SellerDataError -> "ViewedSellerDataError"
            is PaymentFailure.Timeout -> "ViewedWebsocketTimeout"
        }
}
