/*
 * Builds the payment request for a QR session and maps viewed errors to event labels. Both labels
 * come from the payment method, and the second carries an Activation suffix; they are passed as
 * named arguments to PaymentInfo.
 */
package payment.tracking

import app.analytics.Analytics
import app.core.UserAgentInfo
import app.payment.qr.ViewedError
import java.util.UUID
import payments.model.PaymentMethod

internal fun PaymentRequestBuilder.Companion.createRequest(
    paymentSessionId: UUID,
    paymentMethod: PaymentMethod,
    sdkInfo: UserAgentInfo,
    analytics: Analytics
): PaymentRequestBuilder {
    val qrcName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PaypalQRC"
            PaymentMethod.Venmo -> "VenmoQRC"
            PaymentMethod.Alipay -> "AlipayQRC"
        }
    // PayPal gives "PayPalQRCActivation" here against "PaypalQRC" above, while Venmo and Alipay
    // differ only by the suffix.
    val qrcActivationName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PayPalQRCActivation"
            PaymentMethod.Venmo -> "VenmoQRCActivation"
            PaymentMethod.Alipay -> "AlipayQRCActivation"
        }

    val paymentInfo = PaymentInfo(
        qrcName = qrcName,
        qrcActivationName = qrcActivationName
    )
    return PaymentRequest(
        paymentSessionId.toString(),
        paymentInfo,
        sdkInfo,
        analytics
    )
}

@Suppress("Unused")
internal fun viewedErrorName(error: ViewedError) =
    error.label

/**
 * Each ViewedError case becomes its case name with a Viewed prefix, e.g. NetworkError gives
 * "ViewedNetworkError". Because this when is an expression without else, it must cover every case.
 */
private val ViewedError.label: String
    get() =
        when (this) {
            is ViewedError.NoLocationAvailable -> "ViewedNoLocationAvailable"
            is ViewedError.FeatureNotEnabled -> "ViewedFeatureNotEnabled"
            is ViewedError.BackendError -> "ViewedBackendError"
            is ViewedError.NetworkError -> "ViewedNetworkError"
            is ViewedError.SellerDataError -> "ViewedSellerDataError"
        }
