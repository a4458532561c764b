package payments.model

import app.auth3.PaymentType

/**
 * Maps each PaymentMethod to a PaymentType; the when is exhaustive, so adding a new method breaks
 * compilation here until it is mapped.
 */
fun toPaymentType(method: PaymentMethod): PaymentType {
    return when (method) {
        PaymentMethod.Alipay -> PaymentType.ALIPAY
        PaymentMethod.PayPal -> PaymentType.PAYPAL
        PaymentMethod.Venmo -> PaymentType.VENMO
    }
}
