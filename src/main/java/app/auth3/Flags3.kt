/*
 * Holds an enabled flag plus vibration and light flags, compares them by value, and sends them
 * through a Parcel as three bytes. It implements Placeholder, but its equality and accessors are
 * its own.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class Flags3(
  private val enabled: Boolean,
  private val vibrationEnabled: Boolean,
  private val lightEnabled: Boolean
) : Placeholder {

  /**
   * Only another Flags3 can be equal, and all three flags must match; hashCode hashes the same
   * three values.
   */
  override fun equals(other: Any?): Boolean {
    return if (other !is Flags3) {
      false
    } else other.isEnabled() == isEnabled() && other.isVibrationEnabled() == isVibrationEnabled() && other.isLightEnabled() == isLightEnabled()
  }

  override fun hashCode(): Int = Objects.hash(isEnabled(), isVibrationEnabled(), isLightEnabled())
  /**
   * The write order is enabled, vibration, light, which must match the positional reads in the
   * parcel constructor.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeByte((if (isEnabled()) 1 else 0).toByte())
    dest.writeByte((if (isVibrationEnabled()) 1 else 0).toByte())
    dest.writeByte((if (isLightEnabled()) 1 else 0).toByte())
  }

  fun isEnabled(): Boolean {
    return enabled

  }

  fun isVibrationEnabled(): Boolean {
    return vibrationEnabled

  }

  override fun describeContents(): Int = 0
  fun isLightEnabled(): Boolean {
    return lightEnabled

  }

  companion object CREATOR : Parcelable.Creator<Flags3> {
    override fun createFromParcel(parcel: Parcel): Flags3 {
      return Flags3(parcel)
    }

    override fun newArray(size: Int): Array<Flags3?> {
      return arrayOfNulls(size)
    }

  }

  /**
   * The three reads run left to right, so the first byte fills enabled, the second
   * vibrationEnabled and the third lightEnabled; any nonzero byte counts as true.
   */
  constructor(parcel: Parcel) : this(parcel.readByte() != 0.toByte(),
      parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte()) {
  }}
