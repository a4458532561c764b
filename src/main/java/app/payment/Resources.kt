/*
 * Names the five gratuity error string ids as @JvmField static fields: two timeout ids, an amount
 * text, and addition and subtraction ids.
 */
package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object Resources {
    @JvmField val TIMEOUT_ID = R.string.gratuity_error_timeout_id
    @JvmField val TIMEOUT_TEXT = R.string.gratuity_error_timeout_text
    @JvmField val AMOUNT_TEXT = R.string.gratuity_error_amount_text
    @JvmField val ADDITION_ID = R.string.gratuity_error_addition_id
    @JvmField val SUBTRACTION_ID = R.string.gratuity_error_subtraction_id
}
