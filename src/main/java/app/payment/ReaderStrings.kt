package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object ReaderStrings {
    @JvmField val ACCOUNT_KEY = R.string.reader_installments_title
    @JvmField val STATUS_KEY = R.string.reader_status_text
}
