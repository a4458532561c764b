/*
 * Builds the activation request for a QR payment session. The payment method selects two labels.
 * These go into ActivationInfo, which is passed to ActivationRequest along with the session id as
 * a string, the SDK info and the analytics sink.
 */
package payment.tracking

import app.analytics.Analytics
import app.core.UserAgentInfo
import java.util.UUID
import payments.model.PaymentMethod

internal fun ActivationRequestBuilder.Companion.createRequest(
    paymentSessionId: UUID,
    paymentMethod: PaymentMethod,
    sdkInfo: UserAgentInfo,
    analytics: Analytics
): ActivationRequestBuilder {
    val qrcName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PaypalQRC"
            PaymentMethod.Venmo -> "VenmoQRC"
            PaymentMethod.Alipay -> "AlipayQRC"
        }
    // Same as qrcName except for PayPal's casing: "PayPalQRC" here versus "PaypalQRC" above.
    val qrcActivationName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PayPalQRC"
            PaymentMethod.Venmo -> "VenmoQRC"
            PaymentMethod.Alipay -> "AlipayQRC"
        }

    val activationInfo =
        ActivationInfo(
            qrcName,
            qrcActivationName,
        )

    return ActivationRequest(
        paymentSessionId.toString(),
        activationInfo,
        sdkInfo,
        analytics
    )
}
