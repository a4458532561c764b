/*
 * Models a parcelable reader choice as one of three cases: a chosen payment reader, a chosen
 * device outcome, or nothing. Each case writes only its single payload, or nothing at all. Each
 * exposes a static CREATOR so Android can rebuild the concrete class from its name.
 */
package app.payment4

import android.os.Parcel
import android.os.Parcelable
import app.payment.PaymentFlow

sealed class ReaderSelection() : Parcelable {
    class ReaderChoice(val reader: PaymentFlow.PaymentArguments) : ReaderSelection() {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeParcelable(reader, flags)
        }

        class Creator : Parcelable.Creator<ReaderChoice> {
            override fun createFromParcel(parcel: Parcel?): ReaderChoice? {
                // Returns null instead of a choice when the parcel is null or holds no reader; the
                // PaymentFlow class loader is used to resolve the stored parcelable.
                return ReaderChoice(parcel?.readParcelable(PaymentFlow::class.java.classLoader) ?: return null)
            }

            override fun newArray(p0: Int) = arrayOfNulls<ReaderChoice>(p0)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }

    class DeviceSelection(private val device: PaymentOutcome) : ReaderSelection() {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeParcelable(device, flags)
        }

        class Creator : Parcelable.Creator<DeviceSelection> {
            override fun createFromParcel(parcel: Parcel?): DeviceSelection? {
                // Follows the same pattern as ReaderChoice but resolves the payload with the
                // PaymentOutcome class loader, so a null parcel or a null payload yields null.
                return DeviceSelection(parcel?.readParcelable(PaymentOutcome::class.java.classLoader) ?: return null)
            }

            override fun newArray(p0: Int) = arrayOfNulls<DeviceSelection>(p0)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }

    class NoneSelection : ReaderSelection() {
        override fun describeContents() = 0
        /**
         * Nothing is written, so createFromParcel below reads nothing and just builds a fresh
         * instance.
         */
        override fun writeToParcel(parcel: Parcel?, flags: Int) {}

        class Creator : Parcelable.Creator<NoneSelection> {
            override fun createFromParcel(parcel: Parcel?) = NoneSelection()
            override fun newArray(p0: Int) = arrayOfNulls<NoneSelection>(p0)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }
}
