/*
 * Bundles an access token, a refresh token, an expiry date and a scope list into a data class that
 * can be written to a Parcel and rebuilt from it. writeToParcel and the Parcel constructor use the
 * same field order.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class OAuthTokens(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expirationDate: Date = Date(System.currentTimeMillis() - 1000),
    val scopes : List<String> = emptyList()) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readSerializable() as Date? ?: Date(),
        parcel.createStringArrayList() ?: emptyList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(refreshToken)
        parcel.writeSerializable(expirationDate)
        parcel.writeStringList(scopes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OAuthTokens> {
        override fun createFromParcel(parcel: Parcel): OAuthTokens {
            return OAuthTokens(parcel)
        }

        override fun newArray(size: Int): Array<OAuthTokens?> {
            return arrayOfNulls(size)
        }
    }

}
