/*
 * Builds the refund request for a QR payment session, and turns refund errors into display calls
 * on the builder. Creating the request follows the same steps as the activation factory, but the
 * second label carries a Refund suffix. Dispatch sorts every RefundError case into one of four
 * outcomes.
 */
package payment.tracking

import app.analytics.Analytics
import app.core.UserAgentInfo
import callbacks.RefundError
import java.util.UUID
import payments.model.PaymentMethod

internal fun RefundRequestBuilder.Companion.createRefundRequest(
    paymentSessionId: UUID,
    paymentMethod: PaymentMethod,
    sdkInfo: UserAgentInfo,
    analytics: Analytics
): RefundRequestBuilder {
    val qrcName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PaypalQRC"
            PaymentMethod.Venmo -> "VenmoQRC"
            PaymentMethod.Alipay -> "AlipayQRC"
        }
    // Unlike qrcName, PayPal is cased "PayPal" here, so PayPal yields "PaypalQRC" and
    // "PayPalQRCRefund".
    val refundQrcActivationName =
        when (paymentMethod) {
            PaymentMethod.PayPal -> "PayPalQRCRefund"
            PaymentMethod.Venmo -> "VenmoQRCRefund"
            PaymentMethod.Alipay -> "AlipayQRCRefund"
        }
    return RefundRequest(
        paymentSessionId.toString(),
        RefundInfo(
            qrcName,
            refundQrcActivationName,
        ),
        sdkInfo,
        analytics
    )
}

/**
 * Six cases show denied, such as AlreadyRefundedResult, InsufficientFundsResult and
 * RefundDateExpiredResult. RefundFailedResult and UnknownRefundResult show failed, and
 * PendingRefundResult shows pending.
 */
internal fun RefundRequestBuilder.dispatchRefundEvent(result: RefundError) {
    when (result) {
        is RefundError.AlreadyRefundedResult -> {
            showRefundDenied()
        }
        is RefundError.RefundAmountExceededResult -> {
            showRefundDenied()
        }
        is RefundError.RefundFailedResult -> {
            showRefundFailed()
        }
        is RefundError.InsufficientFundsResult -> {
            showRefundDenied()
        }
        is RefundError.PendingRefundResult -> {
            showRefundPending()
        }
        is RefundError.CancelledRefundResult -> {
            showRefundCancelled()
        }
        is RefundError.CancelledRefundError -> {
            showRefundCancelled()
        }
        is RefundError.NotFoundRefundResult -> {
            showRefundDenied()
        }
        is RefundError.FullAmountOnlyResult -> {
            showRefundDenied()
        }
        is RefundError.RefundDateExpiredResult -> {
            showRefundDenied()
        }
        is RefundError.UnknownRefundResult -> {
            showRefundFailed()
        }
    }
}
