/*
 * Wraps one ApiVersion as a Versioned value, compares by that version, and sends it through a
 * Parcel as the enum constant's name.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class ProtocolVersionParcel(
    private val version: ApiVersion
) : Versioned {
  /**
   * Any Versioned with the same version is equal, not only a ProtocolVersionParcel.
   */
  override fun equals(other: Any?): Boolean {
    return other is Versioned && (other as Versioned).getVersion() == version
  }

  override fun hashCode(): Int = Objects.hash(getVersion())
  override fun getVersion(): ApiVersion {
    return version
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Only the constant's name is written, so a later read depends on that name still existing.
    dest.writeString(getVersion().name)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<ProtocolVersionParcel> {
    override fun createFromParcel(parcel: Parcel): ProtocolVersionParcel {
      return ProtocolVersionParcel(parcel)
    }

    override fun newArray(size: Int): Array<ProtocolVersionParcel?> {
      return arrayOfNulls(size)
    }

  }

  /**
   * The lookup uses first, so a name that matches no constant, or a null string, throws
   * NoSuchElementException instead of falling back.
   */
  constructor(parcel: Parcel) : this(
      parcel.readString().let { name -> enumValues<ApiVersion>().first { it.name == name } }
  ) {
  }}
