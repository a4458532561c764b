/*
 * Lists the payment-flow states that both handleState methods switch on. Three are singletons, and
 * the others carry payment data together with a session, error or receipt.
 */
package app.feedback.ui

import app.connection.PaymentData
import app.connection.PaymentFailure
import app.connection.QrAuthSession
import payments.model.PaymentResult as Receipt

sealed class PaymentState(private val description: String) {

    object InitialState : PaymentState("Initial")

    object StartingState : PaymentState("Starting")

    class InProgressState(
            val reference: String,
            val paymentData: PaymentData,
            val details: QrAuthSession
    ) : PaymentState("InProgress")

    class ScannedState(
            val paymentData: PaymentData,
            val details: QrAuthSession
    ) : PaymentState("Scanned")

    class AuthorizingState(
            val paymentData: PaymentData,
            val details: QrAuthSession
    ) : PaymentState("Authorizing")

    /**
     * The description includes the flag, so a declined failure prints "Failed(true)".
     */
    class FailedState(
            val isDeclined: Boolean,
            val paymentData: PaymentData,
            val error: PaymentFailure
    ) : PaymentState("Failed($isDeclined)")

    class CompletedState(
            val paymentData: PaymentData,
            val receipt: Receipt
    ) : PaymentState("Completed")

    object InvalidState : PaymentState("Invalid")

    /**
     * toString returns only the fixed description, never the carried data.
     */
    override fun toString(): String = description
}
