/*
 * Creates the QR event tracker for one payment session. The payment method picks two labels that
 * become SessionInfo. The tracker also receives the session id as a string, so events it sends
 * carry these values.
 */
package payment.tracking

import app.analytics.Analytics
import app.core.UserAgentInfo
import java.util.UUID
import payments.model.PaymentMethod

internal fun QrTracker.Companion.createTracker(
    paymentSessionId: UUID,
    paymentMethod: PaymentMethod,
    sdkInfo: UserAgentInfo,
    analytics: Analytics
): QrTracker {
    val qrcName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PaypalQRC"
            PaymentMethod.Venmo -> "VenmoQRC"
            PaymentMethod.Alipay -> "AlipayQRC"
        }
    // Matches the activation factory's labels: only PayPal's casing differs from qrcName.
    val qrcActivationName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PayPalQRC"
            PaymentMethod.Venmo -> "VenmoQRC"
            PaymentMethod.Alipay -> "AlipayQRC"
        }

    val sessionInfo =
        SessionInfo(
            qrcName,
            qrcActivationName
        )
    return QrTrackerImpl(
        paymentSessionId.toString(),
        sessionInfo,
        sdkInfo,
        analytics
    )
}
