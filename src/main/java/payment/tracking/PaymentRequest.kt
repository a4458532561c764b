/*
 * Turns each step of a QR-code activation into one analytics event. Every track method only picks
 * an event name; sendEvent adds the session id, the SDK version and, for readiness changes, the
 * new ready flag.
 */
package payment.tracking

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.core.UserAgentInfo
import app.payment.qr.ViewedError
import org.json.JSONObject

/**
 * Tracks one QR-code activation through [Analytics], in the form QrTrackerImpl tracks a payment:
 * category "APM", the activation and QR-code names of [info], the activation's session id.
 */
internal class PaymentRequest(
    private val paymentSessionId: String,
    private val info: PaymentInfo,
    private val sdkInfo: UserAgentInfo,
    private val analytics: Analytics,
) : PaymentRequestBuilder {

    /**
     * ready defaults to null and putOpt skips null values, so only trackReadyChanged puts a
     * "ready" key in the JSON.
     */
    private fun sendEvent(eventName: String, ready: Boolean? = null) {
        val json = JSONObject().apply {
            putOpt("paymentSessionId", paymentSessionId)
            putOpt("sdkVersion", sdkInfo.sdkVersion)
            putOpt("ready", ready)
        }
        analytics.track(AnalyticsEvent("APM", info.qrcActivationName, info.qrcName, eventName, json))
    }

    override fun trackStart() = sendEvent("ActivationStarted")
    override fun trackStop() = sendEvent("ActivationStopped")
    override fun trackCancel() = sendEvent("ActivationCancelled")
    override fun trackCancelledWhileIdle() = sendEvent("ActivationCancelledWhileIdle")
    /**
     * A null error is tracked under the generic name "ViewedError"; otherwise viewedErrorName
     * supplies the event name.
     */
    override fun trackActivationFailed(error: ViewedError?) =
        sendEvent(error?.let { viewedErrorName(it) } ?: "ViewedError")
    override fun trackActivationReady() = sendEvent("ActivationReady")
    /**
     * true and false give the same event name and differ only in the payload's ready value.
     */
    override fun trackReadyChanged(ready: Boolean) = sendEvent("ActivationReadyChanged", ready)
    override fun trackComplete() = sendEvent("ActivationCompleted")
    override fun trackSecondPage() = sendEvent("ActivationSecondPage")
    override fun trackPageScrolled() = sendEvent("ActivationPageScrolled")
    override fun trackTransactionFailedLink() = sendEvent("TransactionFailedLinkOpened")
    override fun trackGetPaidLink() = sendEvent("GetPaidLinkOpened")
    override fun trackInstantDepositLink() = sendEvent("InstantDepositLinkOpened")
    override fun trackFaqLink() = sendEvent("FaqLinkOpened")
}
