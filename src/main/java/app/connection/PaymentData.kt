package app.connection

import java.util.Currency
import java.util.UUID
import payments.model.Checkout

/**
 * One QR-code transaction as the manager schedules it: its id, the account's currency and last
 * name, the checkout and the caller's own reference.
 */
class PaymentData(
    val id: UUID,
    val currency: Currency,
    val lastName: String,
    val payment: Checkout,
    val reference: String?,
)
