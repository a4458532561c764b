package app.auth3

/**
 * Payment methods a merchant can have enabled.
 */
enum class PaymentType {
    CARD, ALIPAY, PAYPAL, VENMO
}
