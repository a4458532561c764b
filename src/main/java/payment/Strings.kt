package payment

import app.payments.R

/** String resource ids for the spoken payment steps (src/main/res/values/payment_strings.xml). */
object Strings {
    @JvmField val amountPhrase = R.string.speech_amount_phrase
}
