/*
 * Models the ways a QR code refund can fail as a closed set of subclasses, each passed across
 * Android parcels as a single int marker. Each subclass writes the int 1 in writeToParcel, and its
 * own CREATOR reads one int back, giving a new instance when it is nonzero and null when it is
 * zero. The reason string is never written to the parcel; it comes back from the subclass
 * constructor on read. The marker does not say which subclass was written, so the reader must use
 * the CREATOR of that same subclass. Each read makes a new object, and no equals is overridden, so
 * two instances of one subclass are never equal; test the kind with `is`.
 */
package pay.qrc.refund

import android.os.Parcel
import android.os.Parcelable

/**
 * The private constructor means only the nested subclasses can extend this class. The reason is
 * read only by toString.
 */
sealed class QrcRefundFailureReason private constructor(@Suppress("KDocMissingDocumentation") private val reason: String) : Parcelable {
    /** An indication that user is not authenticated */
    class NotAuthenticated : QrcRefundFailureReason("NotAuthenticated") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes exactly one int, matched by the single readInt in createFromParcel, so any
            // fields a caller writes after this stay aligned.
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthenticated> {
            /**
             * Reads one int: a parcel holding 1 gives a new NotAuthenticated, and one holding 0
             * gives null, which is why the inferred return type is nullable.
             */
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                NotAuthenticated()
            } else {
                null
            }

            /**
             * Parcelable.Creator asks for a typed array of the given size, here filled with nulls.
             */
            override fun newArray(size: Int): Array<NotAuthenticated?> = arrayOfNulls(size)
        }
    }

    /** An indication that user is not authorized */
    class NotAuthorized : QrcRefundFailureReason("NotAuthorized") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Uses the same one-int marker as NotAuthenticated, so it must be read with
            // NotAuthorized.CREATOR.
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                NotAuthorized()
            } else {
                null
            }

            override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)
        }
    }

    /** An indication that refund is already done */
    class AlreadyRefunded : QrcRefundFailureReason("AlreadyRefunded") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<AlreadyRefunded> {
            /**
             * Any nonzero int counts as present, so 1 and -1 both give a new AlreadyRefunded.
             */
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                AlreadyRefunded()
            } else {
                null
            }

            override fun newArray(size: Int): Array<AlreadyRefunded?> = arrayOfNulls(size)
        }
    }

    /** An indication that payment is not found */
    class NotFound : QrcRefundFailureReason("NotFound") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                NotFound()
            } else {
                null
            }

            override fun newArray(size: Int): Array<NotFound?> = arrayOfNulls(size)
        }
    }

    /** An indication that the refund amount is too high */
    class AmountTooHigh : QrcRefundFailureReason("AmountTooHigh") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Carries no refund amount; only the marker crosses the parcel.
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<AmountTooHigh> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                AmountTooHigh()
            } else {
                null
            }

            override fun newArray(size: Int): Array<AmountTooHigh?> = arrayOfNulls(size)
        }
    }

    /** An indication that partial refund is not supported */
    class PartialRefundNotSupported : QrcRefundFailureReason("PartialRefundNotSupported") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Uses the same marker as every other subclass, so the parcel alone cannot tell this
            // kind from another.
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<PartialRefundNotSupported> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                PartialRefundNotSupported()
            } else {
                null
            }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> = arrayOfNulls(size)
        }
    }

    /** An indication that account has not sufficient funds to perform this action */
    class InsufficientFunds : QrcRefundFailureReason("InsufficientFunds") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<InsufficientFunds> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                InsufficientFunds()
            } else {
                null
            }

            override fun newArray(size: Int): Array<InsufficientFunds?> = arrayOfNulls(size)
        }
    }

    /** An indication that refund is expired */
    class RefundExpired : QrcRefundFailureReason("RefundExpired") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<RefundExpired> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                RefundExpired()
            } else {
                null
            }

            override fun newArray(size: Int): Array<RefundExpired?> = arrayOfNulls(size)
        }
    }

    /** An indication that a technical error occurred */
    class TechnicalError : QrcRefundFailureReason("TechnicalError") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                TechnicalError()
            } else {
                null
            }

            override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)
        }
    }

    /** An indication that refund was unsuccessful due to network error */
    class NetworkError : QrcRefundFailureReason("NetworkError") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            /**
             * A zero marker gives null here, not a default failure kind, so callers must handle a
             * null result.
             */
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                NetworkError()
            } else {
                null
            }

            override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)
        }
    }

    /** An indication that an attempt of refunding a payment FAILED without a defined reason. */
    class Failed : QrcRefundFailureReason("Failed") {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<Failed> {
            /**
             * Failed is the catch-all kind, but it still reads back only through its own CREATOR,
             * like the others.
             */
            override fun createFromParcel(source: Parcel) = if (source.readInt() != 0) {
                Failed()
            } else {
                null
            }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    /** @suppress */
    override fun toString() = "PayPalQrcRefundFailureReason#$reason"
}
