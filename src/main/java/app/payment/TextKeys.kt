package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object TextKeys {
    @JvmField val CARD_INSERTED = R.string.reader_card_inserted
}
