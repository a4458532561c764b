/*
 * Wraps one boolean setting as a ConfigParcel, compared by value and sent through a Parcel as a
 * single byte.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class EnabledFlag(
  private val enabled: Boolean
) : ConfigParcel {
  /**
   * Equality is limited to EnabledFlag, so another ConfigParcel type never equals this one.
   */
  override fun equals(other: Any?): Boolean {
    return other is EnabledFlag && other.isEnabled() == isEnabled()
  }

  override fun hashCode(): Int = Objects.hash(isEnabled())
  fun isEnabled(): Boolean {
    return enabled

  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // True is written as 1 and false as 0; the parcel constructor reads any nonzero byte as true.
    dest.writeByte((if (isEnabled()) 1 else 0).toByte())
  }

  override fun describeContents(): Int = 0
    companion object CREATOR : Parcelable.Creator<EnabledFlag> {
    override fun createFromParcel(parcel: Parcel): EnabledFlag {
      return EnabledFlag(parcel)
    }

    override fun newArray(size: Int): Array<EnabledFlag?> {
      return arrayOfNulls(size)
    }

  }

  constructor(parcel: Parcel) : this(
      parcel.readByte() != 0.toByte()
  ) {
  }}
