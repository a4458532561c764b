/*
 * Holds three booleans exposed through OptionalFeature, where vibrationEnabled backs isAllowed and
 * lightEnabled backs isVisible. It compares by those answers and sends them through a Parcel as
 * three bytes.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class SyncFlags(
    private val enabled: Boolean,
    private val vibrationEnabled: Boolean,
    private val lightEnabled: Boolean,
) : OptionalFeature {
  /**
   * Any OptionalFeature with matching isEnabled, isAllowed and isVisible is equal, not only a
   * SyncFlags, and the hash uses the same three values.
   */
  override fun equals(other: Any?): Boolean {
    return if (other !is OptionalFeature) {
      false
    } else other.isEnabled() == isEnabled() && other.isAllowed() == isAllowed() && other.isVisible() ==
        isVisible()
  }

  override fun hashCode(): Int = Objects.hash(isEnabled(), isAllowed(), isVisible())
  /**
   * Bytes go in the order enabled, allowed, visible, for example false, true, true writes 0, 1, 1.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeByte((if (isEnabled()) 1 else 0).toByte())
    dest.writeByte((if (isAllowed()) 1 else 0).toByte())
    dest.writeByte((if (isVisible()) 1 else 0).toByte())
  }

  override fun describeContents(): Int = 0

  override fun isAllowed(): Boolean {
    return vibrationEnabled
  }

  override fun isEnabled(): Boolean {
    return enabled
  }

  override fun isVisible(): Boolean {
    return lightEnabled
  }

  companion object CREATOR : Parcelable.Creator<SyncFlags> {
    override fun createFromParcel(parcel: Parcel): SyncFlags {
      return SyncFlags(parcel)
    }

    override fun newArray(size: Int): Array<SyncFlags?> {
      return arrayOfNulls(size)
    }

  }

  /**
   * The reads run left to right into enabled, vibrationEnabled and lightEnabled, matching the
   * write order; any nonzero byte is true.
   */
  constructor(parcel: Parcel) : this(parcel.readByte() != 0.toByte(),
      parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte()) {
  }}
