package payment.tracking

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.core.UserAgentInfo
import org.json.JSONObject

/**
 * Tracks one QR-code refund through [Analytics], in the form QrTrackerImpl tracks a payment:
 * category "APM", the refund feature and QR-code names of [info], the refund's session id.
 */
internal class RefundRequest(
    private val paymentSessionId: String,
    private val info: RefundInfo,
    private val sdkInfo: UserAgentInfo,
    private val analytics: Analytics,
) : RefundRequestBuilder {

    private fun sendEvent(eventName: String) {
        val json = JSONObject().apply {
            putOpt("paymentSessionId", paymentSessionId)
            putOpt("sdkVersion", sdkInfo.sdkVersion)
        }
        analytics.track(AnalyticsEvent("APM", info.refundQrcActivationName, info.qrcName, eventName, json))
    }

    override fun onReady() = sendEvent("RefundReady")
    override fun onCompleted() = sendEvent("RefundCompleted")
    override fun onDismissed() = sendEvent("RefundDismissed")
    override fun showRefundDenied() = sendEvent("RefundDenied")
    override fun showRefundFailed() = sendEvent("RefundFailed")
    override fun showRefundPending() = sendEvent("RefundPending")
    override fun showRefundCancelled() = sendEvent("RefundCancelled")
}
