/*
 * Carries a refund screen's result across a Parcel. writeToParcel writes an int tag (0 Cancelled,
 * 1 Success, 2 Failure). For the last two it then writes the entry or the error. CREATOR reads the
 * tag first to pick the subtype and then reads that payload, so the tag values on both sides must
 * stay in step.
 */
package feedback

import android.os.Parcel
import android.os.Parcelable
import app.refund2.DismissTexts
import app.refund2.RefundEntry

/**
 * The payload RefundsActivity returns: the refund was cancelled, completed with its entry, or
 * failed with its error.
 */
sealed class FeedbackViewModel : Parcelable {
    class Cancelled : FeedbackViewModel() {
        override fun toString() = "Cancelled"
    }

    class Success(val entry: RefundEntry) : FeedbackViewModel() {
        override fun toString() = "Success"
    }

    class Failure(val error: DismissTexts) : FeedbackViewModel() {
        override fun toString() = "Failure($error)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        when (this) {
            is Cancelled -> parcel.writeInt(0)
            is Success -> {
                parcel.writeInt(1)
                parcel.writeParcelable(entry, flags)
            }
            is Failure -> {
                parcel.writeInt(2)
                parcel.writeParcelable(error, flags)
            }
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FeedbackViewModel> {
        /**
         * Any tag other than 1 or 2, including 0, gives a new Cancelled. A Success or Failure
         * whose payload reads back null throws IllegalArgumentException instead of building a
         * subtype with a missing value.
         */
        override fun createFromParcel(parcel: Parcel): FeedbackViewModel = when (parcel.readInt()) {
            1 -> Success(parcel.readParcelable(RefundEntry::class.java.classLoader) ?: throw IllegalArgumentException("Broken parcel"))
            2 -> Failure(parcel.readParcelable(DismissTexts::class.java.classLoader) ?: throw IllegalArgumentException("Broken parcel"))
            else -> Cancelled()
        }

        override fun newArray(size: Int): Array<FeedbackViewModel?> = arrayOfNulls(size)
    }
}
