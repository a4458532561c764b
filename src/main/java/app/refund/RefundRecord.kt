package app.refund

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A completed QR-code refund as QrcRefundViewModel records it (see createRecord). */
@Parcelize
class RefundRecord(
    val type: String,
    val amount: Long,
    val paymentAmount: Long,
    val reference: String?,
    val lastFour: String?,
) : Parcelable
