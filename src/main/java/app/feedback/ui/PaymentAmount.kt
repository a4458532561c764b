package app.feedback.ui

import app.connection.PaymentData
import payments.model.CheckoutJson
import java.util.Currency

/** A payment's total in minor units of its currency, as the QR-code service is asked for it. */
internal class PaymentAmount(val value: Long, val currency: Currency)

/** The checkout's total, as CheckoutJson sends it in the payment request. */
internal val PaymentData.amount: PaymentAmount
    get() = PaymentAmount(CheckoutJson.total(payment, currency), currency)
