package app.payment

import card.reader.PaymentRequestFactory

/** Gives each text as "category:id", so a test can tell which string an error was built from. */
internal class TestTexts : PaymentRequestFactory {
    override fun getString(category: PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any): String =
        "$category:$resId"

    override fun getStringByKey(category: PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any): String =
        "$category:$key"
}
