/*
 * Holds two nullable times and a nullable tag as an Interval, compares them by value, and sends
 * them through a Parcel. getStart reports updatedAt and getEnd reports createdAt.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class Timestamps(
  private val createdAt: Long?,
  private val updatedAt: Long?,
  private val tag: String?,
) : Interval {

  /**
   * Only another Timestamps can be equal; both times and the tag must match, with null equal only
   * to null.
   */
  override fun equals(other: Any?): Boolean {
    return if (other !is Timestamps) {
      false
    } else other.getEnd() == getEnd() && other.getStart() == getStart() && other.getTag() == getTag()
  }

  override fun hashCode(): Int = Objects.hash(getEnd(), getStart(), getTag())
  override fun getStart(): Long? {
    return updatedAt
  }

  override fun getEnd(): Long? {
    return createdAt
  }

  fun getTag(): String? {
    return tag

  }

  /**
   * Uses writeValue so a null Long stays null. The order is getEnd (createdAt), getStart
   * (updatedAt), then the tag, and the constructor's first two positional reads land back in
   * createdAt and updatedAt.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeValue(getEnd())
    dest.writeValue(getStart())
    dest.writeString(getTag())
  }

  override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Timestamps> {
    override fun createFromParcel(parcel: Parcel): Timestamps {
      return Timestamps(parcel)
    }

    override fun newArray(size: Int): Array<Timestamps?> {
      return arrayOfNulls(size)
    }

  }

  /**
   * The as? casts turn a null or non-Long value into null instead of throwing.
   */
  constructor(parcel: Parcel) : this(
      parcel.readValue(Long::class.java.classLoader) as? Long,
      parcel.readValue(Long::class.java.classLoader) as? Long,
      parcel.readString()
  ) {
  }}
