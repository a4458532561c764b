/*
 * Supplies a Checkout built only from item lines: each triple becomes an anonymous CheckoutItem
 * exposing its description, quantity and price as given, with nulls allowed for the last two, and
 * parcel writing does nothing.
 */
package app.model

import android.os.Parcel
import payments.model.Checkout
import payments.model.PaymentRecord

/** A host's checkout: its items (description, quantity, price in major units). */
class TestCheckout(private val lines: List<Triple<String, Long?, Double?>>) : Checkout() {
    override val items: List<CheckoutItem> = lines.map { (description, quantity, price) ->
        object : CheckoutItem() {
            override val quantity = quantity
            override val description = description
            override val price = price
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) = Unit
        }
    }
    override val payments: List<Payment> = emptyList()
    /**
     * summary and result throw on any read, so code that reaches them fails rather than getting a
     * value.
     */
    override val summary: PaymentRecord get() = throw UnsupportedOperationException()
    override val result: CheckoutResult get() = throw UnsupportedOperationException()
    override val timestamp: Long = 0
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = Unit
}
