/*
 * Holds a nullable username and password, compares the pair by value, and passes it through a
 * Parcel as two strings in a fixed order.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class Credentials(
  private val username: String?,
  private val password: String?
) : Parcelable {
  /**
   * Only another Credentials can be equal; nulls match nulls, so two instances with no username
   * and no password are equal and hash alike.
   */
  override fun equals(other: Any?): Boolean {
    return if (other !is Credentials) {
      false
    } else other.getUsername() == getUsername() && other.getPassword() == getPassword()
  }

  override fun hashCode(): Int = Objects.hash(getUsername(), getPassword())
  /**
   * Username goes before password to match the order the parcel constructor reads them; null
   * strings survive the round trip as null.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(getUsername())
    dest.writeString(getPassword())
  }

  fun getUsername(): String? {
    return username

  }

  fun getPassword(): String? {
    return password

  }

  override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Credentials> {
    override fun createFromParcel(parcel: Parcel): Credentials {
      return Credentials(parcel)
    }

    override fun newArray(size: Int): Array<Credentials?> {
      return arrayOfNulls(size)
    }

  }

  constructor(parcel: Parcel) : this(
      parcel.readString(),
      parcel.readString()
  ) {
  }}
