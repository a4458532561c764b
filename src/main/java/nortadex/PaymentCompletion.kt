package nortadex

import android.os.Parcel
import android.os.Parcelable
import app.connection.PaymentFailure
import payments.model.PaymentResult as Receipt

/**
 * The completed QR-code payment handed back to the host: the service's receipt and the host's
 * reference id. Parcelled inline by [PaymentResult.CompletedResult] and read back through [CREATOR].
 */
class PaymentCompletion(val receipt: Receipt, val referenceId: String) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        receipt.writeToParcel(dest, flags)
        dest.writeString(referenceId)
    }

    override fun toString() = "PaymentCompletion($receipt, $referenceId)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentCompletion> = object : Parcelable.Creator<PaymentCompletion> {
            override fun createFromParcel(parcel: Parcel): PaymentCompletion =
                PaymentCompletion(Receipt.CREATOR.createFromParcel(parcel), parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<PaymentCompletion>(size)
        }
    }
}

/** The receipt as the host's completion, with the host's reference id. */
internal fun Receipt.toReceiptResult(referenceId: String) = PaymentCompletion(this, referenceId)

/** The failure as the reason the host sees; the cancellations are reported as cancels before this. */
internal fun PaymentFailure.toFailureCause(): PaymentFailureReason = when (this) {
    is PaymentFailure.AboveMaximum -> PaymentFailureReason.AboveMaximumReason(limit)
    is PaymentFailure.BelowMinimum -> PaymentFailureReason.BelowMinimumReason(limit)
    PaymentFailure.ActivationNotCompleted -> PaymentFailureReason.ActivationNotCompletedReason()
    PaymentFailure.FeatureNotEnabled -> PaymentFailureReason.FeatureNotEnabledReason()
    PaymentFailure.LocationFetchFailed -> PaymentFailureReason.LocationFetchFailedReason()
    PaymentFailure.NetworkError -> PaymentFailureReason.NetworkErrorReason()
    PaymentFailure.SellerDataError -> PaymentFailureReason.SellerDataErrorReason()
    PaymentFailure.Timeout -> PaymentFailureReason.TimeoutReason()
    else -> PaymentFailureReason.TechnicalErrorReason()
}
