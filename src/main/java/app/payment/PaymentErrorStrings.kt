/*
 * Exposes the shared purchase-denied and amount-limit text ids as static fields for Java callers.
 */
package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object PaymentErrorStrings {
    /**
     * The field names repeat the resource names exactly, unlike the camelCase names in
     * ErrorStrings.
     */
    @JvmField val common_payment_error_purchase_denied = R.string.common_payment_error_purchase_denied
    @JvmField val common_payment_error_amount_limit = R.string.common_payment_error_amount_limit
    @JvmField val common_payment_error_purchase_denied_minimum = R.string.common_payment_error_purchase_denied_minimum
    @JvmField val common_payment_error_amount_minimum_limit = R.string.common_payment_error_amount_minimum_limit
}
