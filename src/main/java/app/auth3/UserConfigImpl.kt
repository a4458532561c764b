/*
 * Ties a user's info and transaction config to two hash strings and moves all four through a
 * Parcel. writeToParcel writes userInfo, userInfoHash, transactionConfigHash and transactionConfig
 * in that order, and the Parcel constructor, reached through CREATOR, reads them back in the same
 * order. The nested TransactionConfig uses its own Bundle-based format. Equality and hashing cover
 * all four fields.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * Represents a user configuration.
 *
 * Properties:
 *
 * - @param userInfo The user's information.
 * - @param userInfoHash Hash of the user information.
 * - @param transactionConfigHash Hash of the transaction configuration.
 * - @param transactionConfig The transaction configuration data.
 */
class UserConfigImpl (override val userInfo : UserInfoData, override val userInfoHash : String, override val transactionConfigHash : String, override val transactionConfig : TransactionConfig) : Account {
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<UserInfoData>(UserInfoData::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable<TransactionConfig>(TransactionConfig::class.java.classLoader)!!
    )

    override fun equals(other: Any?): Boolean {
        return (other is UserConfigImpl && other.userInfo == userInfo && other.userInfoHash == userInfoHash && other.transactionConfigHash == transactionConfigHash && other.transactionConfig == transactionConfig)
    }

    override fun hashCode(): Int {
        return Objects.hash(userInfo, userInfoHash, transactionConfigHash, transactionConfig)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(userInfo, flags)
        parcel.writeString(userInfoHash)
        parcel.writeString(transactionConfigHash)
        parcel.writeParcelable(transactionConfig, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserConfigImpl> {
        override fun createFromParcel(parcel: Parcel): UserConfigImpl {
            return UserConfigImpl(parcel)
        }

        override fun newArray(size: Int): Array<UserConfigImpl?> {
            return arrayOfNulls(size)
        }
    }
}
