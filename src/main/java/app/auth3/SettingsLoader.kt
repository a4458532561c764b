package app.auth3

import android.os.Parcelable

/**
 * The payment-configuration part of the merchant settings (ProfileTokens).
 */
interface SettingsLoader : Parcelable
