package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object ResourceKeys {
    @JvmField val ACCOUNT_MESSAGE = R.string.reader_account_message
}
