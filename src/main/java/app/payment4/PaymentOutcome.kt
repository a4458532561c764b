/*
 * Defines the closed set of results a payment can end with, each one Parcelable so it can travel
 * in a Bundle or Intent. Five outcomes carry no data: their writeToParcel writes nothing, and
 * their CREATOR builds a fresh instance without reading the parcel. These are plain classes with
 * no equals override, so two instances of the same outcome are not equal under ==. Callers
 * therefore tell outcomes apart by type, with is checks or a when over the sealed class. Only
 * TechnicalError holds a value, a nullable message written and read as a single string.
 */
package app.payment4

import android.os.Parcel
import android.os.Parcelable

sealed class PaymentOutcome() : Parcelable {

  /**
   * Nothing is written for this outcome, so its parceled form is empty. Rebuilding it depends only
   * on which CREATOR reads it.
   */
  class Completed() : PaymentOutcome(), Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel?, flags: Int) { }
    companion object {
      @Suppress("unused")
      @JvmField
      val CREATOR: Parcelable.Creator<Completed> =
        object : Parcelable.Creator<Completed> {
          override fun createFromParcel(parcel: Parcel) = Completed()
          override fun newArray(size: Int) = arrayOfNulls<Completed>(size)
        }
    }
  }


  /**
   * Approved payment
   */
  class Approved() : PaymentOutcome(), Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel?, flags: Int) { }
    companion object {
      @Suppress("unused")
      @JvmField
      val CREATOR: Parcelable.Creator<Approved> =
        object : Parcelable.Creator<Approved> {
          override fun createFromParcel(parcel: Parcel) = Approved()
          override fun newArray(size: Int) = arrayOfNulls<Approved>(size)
        }
    }
  }

  /**
   * Declined payment
   */
  class Declined() : PaymentOutcome(), Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel?, flags: Int) { }
    companion object {
      @Suppress("unused")
      @JvmField
      val CREATOR: Parcelable.Creator<Declined> =
        object : Parcelable.Creator<Declined> {
          override fun createFromParcel(parcel: Parcel) = Declined()
          override fun newArray(size: Int) = arrayOfNulls<Declined>(size)
        }
    }
  }

  /**
   * Payment timed out
   */
  class TimedOut() : PaymentOutcome(), Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel?, flags: Int) { }
    companion object {
      @Suppress("unused")
      @JvmField
      val CREATOR: Parcelable.Creator<TimedOut> =
        object : Parcelable.Creator<TimedOut> {
          override fun createFromParcel(parcel: Parcel) = TimedOut()
          override fun newArray(size: Int) = arrayOfNulls<TimedOut>(size)
        }
    }
  }

  /**
   * Payment cancelled
   */
  class Cancelled() : PaymentOutcome(), Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel?, flags: Int) { }
    companion object {
      @Suppress("unused")
      @JvmField
      val CREATOR: Parcelable.Creator<Cancelled> =
        object : Parcelable.Creator<Cancelled> {
          override fun createFromParcel(parcel: Parcel) = Cancelled()
          override fun newArray(size: Int) = arrayOfNulls<Cancelled>(size)
        }
    }
  }

  /**
   * The constructor is internal, so only code in this module can create this outcome. The message
   * stays private and is shown only through toString; for example, a null message prints
   * TechnicalError[null].
   */
  class TechnicalError internal constructor(
    private val message: String?,
  ) : PaymentOutcome(), Parcelable {

    override fun toString() = "TechnicalError[$message]"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
      // With a null dest nothing is written. Otherwise the one string written here must stay in
      // step with the single readString in createFromParcel.
      dest?.writeString(message)
    }

    companion object {
      @Suppress("unused")
      @JvmField
      val CREATOR: Parcelable.Creator<TechnicalError> =
        object : Parcelable.Creator<TechnicalError> {
          // A null parcel gives null; a null string gives a TechnicalError with a null message.
          override fun createFromParcel(parcel: Parcel?): TechnicalError? {
            return parcel?.let { TechnicalError(it.readString()) }
          }

          override fun newArray(size: Int): Array<TechnicalError?> {
            return arrayOfNulls(size)
          }
        }
    }
  }
}
