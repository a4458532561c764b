/*
 * Holds three booleans exposed through ManagedFeature, where vibrationEnabled backs isAllowed and
 * lightEnabled backs isVisible. It compares by those three answers and sends them through a Parcel
 * as three bytes.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class FlagTriple(
    private val enabled: Boolean,
    private val vibrationEnabled: Boolean,
    private val lightEnabled: Boolean,
) : ManagedFeature {
  /**
   * Equality accepts any ManagedFeature implementation whose isEnabled, isAllowed and isVisible
   * all match, not only a FlagTriple.
   */
  override fun equals(other: Any?): Boolean {
    return if (other !is ManagedFeature) {
      false
    } else other.isEnabled() == isEnabled() && other.isAllowed() == isAllowed() && other.isVisible() ==
        isVisible()
  }

  override fun hashCode(): Int = Objects.hash(isEnabled(), isAllowed(), isVisible())
  /**
   * Bytes go in the order enabled, allowed, visible; for example enabled true, allowed false,
   * visible true writes 1, 0, 1, and the parcel constructor reads them back into the same fields
   * in that order.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeByte((if (isEnabled()) 1 else 0).toByte())
    dest.writeByte((if (isAllowed()) 1 else 0).toByte())
    dest.writeByte((if (isVisible()) 1 else 0).toByte())
  }

  override fun describeContents(): Int = 0

  override fun isEnabled(): Boolean {
    return enabled
  }

  override fun isAllowed(): Boolean {
    return vibrationEnabled
  }

  override fun isVisible(): Boolean {
    return lightEnabled
  }

  companion object CREATOR : Parcelable.Creator<FlagTriple> {
    override fun createFromParcel(parcel: Parcel): FlagTriple {
      return FlagTriple(parcel)
    }

    override fun newArray(size: Int): Array<FlagTriple?> {
      return arrayOfNulls(size)
    }

  }

  constructor(parcel: Parcel) : this(
      enabled = parcel.readByte() != 0.toByte(),
      vibrationEnabled = parcel.readByte() != 0.toByte(),
      lightEnabled = parcel.readByte() != 0.toByte()
  ) {
  }}
