package app.auth3

import android.os.Parcelable

interface Account : Parcelable {
    val userInfo: UserInfo

    val userInfoHash: String

    val transactionConfigHash: String

    /**
     * Rates are keyed by CurrencyCode.
     */
    val transactionConfig: TaxConfig
}
