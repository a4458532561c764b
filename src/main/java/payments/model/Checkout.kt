/*
 * Declares the abstract, Parcelable checkout model: items, payments, a summary, a result and a
 * timestamp. Subclasses supply every value and the parceling code. The empty companion objects
 * exist so that extension functions can be declared on Checkout.Companion and on the nested
 * companions.
 */
package payments.model

import android.os.Parcelable

abstract class Checkout : Parcelable {
    abstract val items: List<CheckoutItem>
    abstract val payments: List<Payment>
    abstract val summary: PaymentRecord
    abstract val result: CheckoutResult
    abstract val timestamp: Long

    abstract class CheckoutItem : Parcelable {
        /**
         * Quantity and price may be null, so callers must handle missing values.
         */
        abstract val quantity: Long?
        abstract val description: String
        abstract val price: Double?

        companion object
    }

    abstract class Payment : Parcelable {
        abstract val id: String
        abstract val currency: String
        abstract val status: String
        abstract val method: String
        /**
         * The fee is a nullable Long, while amount is a non-null Double.
         */
        abstract val fee: Long?
        abstract val token: String
        abstract val type: String
        abstract val reference: String
        abstract val label: String
        abstract val message: String
        abstract val code: String
        abstract val displayName: String
        abstract val receiptUrl: String
        abstract val note: String
        abstract val ownerId: String
        abstract val merchantId: String
        /**
         * isApproved is three-valued: true, false, or null when unknown.
         */
        abstract val isApproved: Boolean?
        abstract val amount: Double
        abstract val source: PaymentSource
        abstract val discounts: List<PaymentDiscount>
        abstract val createdAt: Long

        abstract class PaymentDiscount : Parcelable {
            abstract val name: String
            abstract val value: Double

            companion object
        }

        /**
         * PaymentSource has no members and serves only as a Parcelable type for source.
         */
        abstract class PaymentSource : Parcelable

        companion object
    }

    abstract class CheckoutResult : Parcelable

    companion object
}
