/*
 * Models the reasons a QR Code payment can fail as a closed set of nine Parcelable subclasses, so
 * a reason can travel between Android components inside a Parcel. AboveMaximumReason and
 * BelowMinimumReason carry a Long amount and write it as their only parcel data. The other seven
 * carry no data and write a single int marker, which their creators read back to choose between a
 * new instance and null. Each subclass renders as the base class's fixed label plus "#" and its
 * own kind.
 */
package nortadex

import android.os.Parcel
import android.os.Parcelable

/**
 * [PaymentFailureReason] is a class that provides a standardized representation of different types and reasons for failing a QR Code _Payment Code_.
 *
 * A reason is always able to be rendered as a String, through the common implementation of `toString()`.
 *
 */
sealed class PaymentFailureReason : Parcelable {

    /**
     * Keeps the amount only as parcel data, since toString leaves it out.
     */
    class AboveMaximumReason(private val amount: Long) : PaymentFailureReason() {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the amount as the only value, so createFromParcel must read exactly one long back
         * in the same position.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(amount)
        }

        /**
         * Builds on the base label, for example the base label followed by "#AboveMaximum"
         * whatever the amount is.
         */
        override fun toString(): String = super.toString() + "#AboveMaximum"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<AboveMaximumReason> = AboveMaximumReasonCreator()
        }

        class AboveMaximumReasonCreator : Parcelable.Creator<AboveMaximumReason> {

            /**
             * The non-null assertion turns a null parcel into a NullPointerException instead of a
             * reason.
             */
            override fun createFromParcel(parcel: Parcel?): AboveMaximumReason {
                val amount = parcel!!.readLong()
                return AboveMaximumReason(amount)
            }

            /**
             * Returns an array of the requested size with every slot null, for Parcel to fill when
             * reading typed arrays.
             */
            override fun newArray(size: Int): Array<out AboveMaximumReason?> = arrayOfNulls(size)
        }

    }

    /**
     * Has no fields, so its parcel form is just the int marker written below.
     */
    class ActivationNotCompletedReason : PaymentFailureReason() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The value 1 is the presence marker that createFromParcel tests; it must stay
            // non-zero for a round trip to yield an instance.
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#ActivationNotCompleted"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<ActivationNotCompletedReason> = ActivationNotCompletedReasonCreator()
        }

        class ActivationNotCompletedReasonCreator : Parcelable.Creator<ActivationNotCompletedReason> {

            /**
             * A marker of 0 yields null rather than an instance, so a parcel holding 1 gives back
             * a new reason and one holding 0 gives null.
             */
            override fun createFromParcel(parcel: Parcel?): ActivationNotCompletedReason? = if (parcel!!.readInt() != 0) {
                ActivationNotCompletedReason()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out ActivationNotCompletedReason?> = arrayOfNulls(size)
        }
    }

    /**
     * Mirrors AboveMaximumReason: one long on the parcel, read back into a new instance, and the
     * amount is left out of toString.
     */
    class BelowMinimumReason(private val amount: Long) : PaymentFailureReason() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(amount)
        }

        override fun toString(): String = super.toString() + "#BelowMinimum"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<BelowMinimumReason> = BelowMinimumReasonCreator()
        }

        class BelowMinimumReasonCreator : Parcelable.Creator<BelowMinimumReason> {

            /**
             * Reads the single long written by writeToParcel; a null parcel throws through the
             * assertion.
             */
            override fun createFromParcel(parcel: Parcel?): BelowMinimumReason {
                val amount = parcel!!.readLong()
                return BelowMinimumReason(amount)
            }

            override fun newArray(size: Int): Array<out BelowMinimumReason?> = arrayOfNulls(size)
        }
    }

    /**
     * Uses the same int-marker parcel form as ActivationNotCompletedReason.
     */
    class FeatureNotEnabledReason : PaymentFailureReason() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#FeatureNotEnabled"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<FeatureNotEnabledReason> = FeatureNotEnabledReasonCreator()
        }

        class FeatureNotEnabledReasonCreator : Parcelable.Creator<FeatureNotEnabledReason> {

            /**
             * Any non-zero int gives a new instance and 0 gives null.
             */
            override fun createFromParcel(parcel: Parcel?): FeatureNotEnabledReason? = if (parcel!!.readInt() != 0) {
                FeatureNotEnabledReason()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out FeatureNotEnabledReason?> = arrayOfNulls(size)
        }

    }

    /**
     * Carries no data; the int marker is its whole parcel form.
     */
    class LocationFetchFailedReason : PaymentFailureReason() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#LocationFetchFailed"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<LocationFetchFailedReason> = LocationFetchFailedReasonCreator()
        }

        class LocationFetchFailedReasonCreator : Parcelable.Creator<LocationFetchFailedReason> {

            /**
             * Any non-zero int gives a new instance and 0 gives null.
             */
            override fun createFromParcel(parcel: Parcel?): LocationFetchFailedReason? = if (parcel!!.readInt() != 0) {
                LocationFetchFailedReason()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out LocationFetchFailedReason?> = arrayOfNulls(size)

        }

    }

    /**
     * Carries no data and parcels as the int marker 1.
     */
    class NetworkErrorReason : PaymentFailureReason() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#NetworkError"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<NetworkErrorReason> = NetworkErrorReasonCreator()
        }

        class NetworkErrorReasonCreator : Parcelable.Creator<NetworkErrorReason> {

            /**
             * Any non-zero int gives a new instance and 0 gives null.
             */
            override fun createFromParcel(parcel: Parcel?): NetworkErrorReason? = if (parcel!!.readInt() != 0) {
                NetworkErrorReason()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out NetworkErrorReason?> = arrayOfNulls(size)

        }

    }

    /**
     * Carries no data and parcels as the int marker 1.
     */
    class SellerDataErrorReason : PaymentFailureReason() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#SellerDataError"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<SellerDataErrorReason> = SellerDataErrorReasonCreator()
        }

        class SellerDataErrorReasonCreator : Parcelable.Creator<SellerDataErrorReason> {

            /**
             * Any non-zero int gives a new instance and 0 gives null.
             */
            override fun createFromParcel(parcel: Parcel?): SellerDataErrorReason? = if (parcel!!.readInt() != 0) {
                SellerDataErrorReason()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out SellerDataErrorReason?> = arrayOfNulls(size)

        }

    }

    /**
     * Carries no data and parcels as the int marker 1.
     */
    class TechnicalErrorReason : PaymentFailureReason() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#TechnicalError"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<TechnicalErrorReason> = TechnicalErrorReasonCreator()
        }

        class TechnicalErrorReasonCreator : Parcelable.Creator<TechnicalErrorReason> {

            /**
             * Any non-zero int gives a new instance and 0 gives null.
             */
            override fun createFromParcel(parcel: Parcel?): TechnicalErrorReason? = if (parcel!!.readInt() != 0) {
                TechnicalErrorReason()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out TechnicalErrorReason?> = arrayOfNulls(size)

        }

    }

    /**
     * Carries no data and parcels as the int marker 1.
     */
    class TimeoutReason : PaymentFailureReason() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#Timeout"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<TimeoutReason> = TimeoutReasonCreator()
        }

        class TimeoutReasonCreator : Parcelable.Creator<TimeoutReason> {

            /**
             * Any non-zero int gives a new instance and 0 gives null.
             */
            override fun createFromParcel(parcel: Parcel?): TimeoutReason? = if (parcel!!.readInt() != 0) {
                TimeoutReason()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out TimeoutReason?> = arrayOfNulls(size)

        }

    }

    /**
     * [PaymentFailureReason.toString] shows information about current failure type, rather than the current object value.
     *
     */
    override fun toString(): String {
        // Every subclass calls this through super and appends its own "#Kind", so changing this
        // label changes every rendered reason.
        return "PayPalNortaDexFailureReason"
    }

}
