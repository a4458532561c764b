/*
 * Carries a refund failure's kind and its display text. The text is looked up once in the SDK
 * texts when the error is built and is then kept as a plain string. Parcelling writes the
 * subclass's simple name and then the message. CREATOR reads them back in that order and rebuilds
 * the matching kind with the same text, without looking it up again.
 */
package app.refund2

import android.os.Parcel
import android.os.Parcelable
import card.reader.PaymentRequestFactory
import card.reader.PaymentRequestFactory.ResourceCategory
import res.R

/**
 * Why a card refund failed, with the text to show for it. Each kind takes its text from the SDK's
 * texts ([PaymentRequestFactory]); the text travels with the error when it is parcelled.
 */
sealed class DismissTexts(val message: String) : Parcelable {
    /**
     * CREATOR uses the string-only constructor; the other one looks the text up in the UserSession
     * category.
     */
    class Load(message: String) : DismissTexts(message) {
        constructor(texts: PaymentRequestFactory) : this(texts.getString(ResourceCategory.UserSession, R.string.refund_error_load))
    }

    class Refresh(message: String) : DismissTexts(message) {
        constructor(texts: PaymentRequestFactory) : this(texts.getString(ResourceCategory.UserSession, R.string.refund_error_refresh))
    }

    class Unauthorized(message: String) : DismissTexts(message) {
        constructor(texts: PaymentRequestFactory) : this(texts.getString(ResourceCategory.UserSession, R.string.refund_error_unauthorized))
    }

    class Invalid(message: String) : DismissTexts(message) {
        constructor(texts: PaymentRequestFactory) : this(texts.getString(ResourceCategory.UserSession, R.string.refund_error_invalid))
    }

    class NotFound(message: String) : DismissTexts(message) {
        constructor(texts: PaymentRequestFactory) : this(texts.getString(ResourceCategory.UserSession, R.string.refund_error_not_found))
    }

    class ServerError(message: String) : DismissTexts(message) {
        constructor(texts: PaymentRequestFactory) : this(texts.getString(ResourceCategory.UserSession, R.string.refund_error_server))
    }

    override fun toString() = "${javaClass.simpleName}($message)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The simple name is the tag that CREATOR matches on, so a renamed subclass must also be
        // renamed in CREATOR's cases, or it reads back as ServerError.
        parcel.writeString(javaClass.simpleName)
        parcel.writeString(message)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DismissTexts> {
        override fun createFromParcel(parcel: Parcel): DismissTexts {
            val kind = parcel.readString()
            // A null message is taken as a broken parcel and throws.
            val message = parcel.readString() ?: throw IllegalArgumentException("Broken parcel")
            // Any kind not listed, including a null kind, reads back as ServerError.
            return when (kind) {
                "Load" -> Load(message)
                "Refresh" -> Refresh(message)
                "Unauthorized" -> Unauthorized(message)
                "Invalid" -> Invalid(message)
                "NotFound" -> NotFound(message)
                else -> ServerError(message)
            }
        }

        override fun newArray(size: Int): Array<DismissTexts?> = arrayOfNulls(size)
    }
}
