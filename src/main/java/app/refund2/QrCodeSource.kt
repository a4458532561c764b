package app.refund2

import card.reader.PaymentRequestFactory
import card.reader.PaymentRequestFactory.ResourceCategory

/**
 * Reads the result code of a refund the backend refused (the payload's RESULT) as an error: its
 * text is the SDK text with that code as its key.
 */
object QrCodeSource {
    fun fromPayload(value: String, texts: PaymentRequestFactory): DismissTexts =
        DismissTexts.ServerError(texts.getStringByKey(ResourceCategory.UserSession, value))
}
