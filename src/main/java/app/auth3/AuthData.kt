/*
 * Pairs OAuth tokens with an account and carries both through a Parcel as nested parcelables.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable

data class AuthData(
    val tokens: OAuthTokens,
    val userConfig: Account
) : Parcelable {
  /**
   * Tokens are written before the account, and the parcel constructor reads them back in that same
   * order with non-null assertions, so a null entry read back throws instead of giving a partial
   * AuthData.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(tokens, flags)
    dest.writeParcelable(userConfig, flags)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<AuthData> {
    override fun createFromParcel(parcel: Parcel): AuthData {
      return AuthData(parcel)
    }

    override fun newArray(size: Int): Array<AuthData?> {
      return arrayOfNulls(size)
    }

  }

  // The account is read with the class loader of its implementation class.
  constructor(parcel: Parcel) : this(
      parcel.readParcelable<OAuthTokens>(OAuthTokens::class.java.classLoader)!!,
      parcel.readParcelable<Account>(UserConfigImpl::class.java.classLoader)!!
  ) {
  }}
