package app.auth3

/**
 * Where a merchant takes payments from.
 */
enum class PaymentSource {
    CARD_READER, QR_CODE
}
