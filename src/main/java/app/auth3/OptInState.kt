/*
 * Wraps one OptInStatus as a ConsentHolder, compares by that status, and sends it through a Parcel
 * as the enum constant's name.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class OptInState(
  private val tss: OptInStatus
) : ConsentHolder {
  /**
   * Any ConsentHolder reporting the same status is equal, not only an OptInState.
   */
  override fun equals(other: Any?): Boolean {
    return (other is ConsentHolder && other.getConsent() == getConsent())
  }

  override fun hashCode(): Int = Objects.hash(getConsent())
  override fun getConsent(): OptInStatus {
    return tss
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The constant's name is written, so renaming a constant changes what later reads can match.
    dest.writeString(getConsent().name)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<OptInState> {
    override fun createFromParcel(parcel: Parcel): OptInState {
      return OptInState(parcel)
    }

    override fun newArray(size: Int): Array<OptInState?> {
      return arrayOfNulls(size)
    }

  }

  /**
   * A name that matches no constant, or a null string, becomes NO_TSS_OPT_IN_OUT_DECISION instead
   * of failing.
   */
  constructor(parcel: Parcel) : this(
      parcel.readString().let { name -> enumValues<OptInStatus>().find { it.name == name } }
          ?: OptInStatus.NO_TSS_OPT_IN_OUT_DECISION
  ) {
  }}
