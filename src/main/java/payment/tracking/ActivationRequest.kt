/*
 * Sends one analytics event for each link opened from a QR-code payment screen. Each of the four
 * link methods only names its event, and sendEvent adds the session id and SDK version.
 */
package payment.tracking

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.core.UserAgentInfo
import org.json.JSONObject

/**
 * Tracks the links opened from one QR-code payment screen through [Analytics], in the form
 * QrTrackerImpl tracks a payment.
 */
internal class ActivationRequest(
    private val paymentSessionId: String,
    private val info: ActivationInfo,
    private val sdkInfo: UserAgentInfo,
    private val analytics: Analytics,
) : ActivationRequestBuilder {

    private fun sendEvent(eventName: String) {
        // putOpt leaves out a key whose value is null, so a null sdkVersion is simply absent from
        // the event.
        val json = JSONObject().apply {
            putOpt("paymentSessionId", paymentSessionId)
            putOpt("sdkVersion", sdkInfo.sdkVersion)
        }
        analytics.track(AnalyticsEvent("APM", info.qrcActivationName, info.qrcName, eventName, json))
    }

    override fun privacyOpened() = sendEvent("PrivacyLinkOpened")
    override fun supportOpened() = sendEvent("SupportLinkOpened")
    override fun termsOpened() = sendEvent("TermsLinkOpened")
    override fun helpOpened() = sendEvent("HelpLinkOpened")
}
