/*
 * Holds two booleans exposed through ToggleFeature as isEnabled and isAllowed, and sends them
 * through a Parcel as two bytes. The constructor field vibrationEnabled is what isAllowed reports.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class FlagPair(
    private val enabled: Boolean,
    private val vibrationEnabled: Boolean,
) : ToggleFeature {
  /**
   * Any ToggleFeature with the same two answers is equal, not just a FlagPair, and hashCode uses
   * the same two values to stay consistent.
   */
  override fun equals(other: Any?): Boolean {
    return if (other !is ToggleFeature) {
      false
    } else other.isEnabled() == isEnabled() && other.isAllowed() == isAllowed()
  }

  override fun hashCode(): Int = Objects.hash(isEnabled(), isAllowed())
  /**
   * Byte order is enabled then allowed; the parcel constructor reads them into those fields in the
   * same order, so true/false writes 1 then 0.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeByte((if (isEnabled()) 1 else 0).toByte())
    dest.writeByte((if (isAllowed()) 1 else 0).toByte())
  }

  override fun describeContents(): Int = 0

  override fun isAllowed(): Boolean {
    return vibrationEnabled
  }

  override fun isEnabled(): Boolean {
    return enabled
  }

  companion object CREATOR : Parcelable.Creator<FlagPair> {
    override fun createFromParcel(parcel: Parcel): FlagPair {
      return FlagPair(parcel)
    }

    override fun newArray(size: Int): Array<FlagPair?> {
      return arrayOfNulls(size)
    }

  }

  constructor(parcel: Parcel) : this(
      enabled = parcel.readByte() != 0.toByte(),
      vibrationEnabled = parcel.readByte() != 0.toByte()
  ) {
  }}
