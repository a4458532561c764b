package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object MessageKey {
    @JvmField val THANK_YOU = R.string.reader_thank_you
}
