/*
 * A closed set of payment methods, each printing its name through toString.
 */
package payments.model

sealed class PaymentMethod(private val name: String) {
    object Alipay : PaymentMethod("Alipay")
    object Venmo : PaymentMethod("Venmo")
    object PayPal : PaymentMethod("PayPal")

    override fun toString() = name
}
