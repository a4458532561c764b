/*
 * Parcelable group of three settings, each of which may be null.
 */
package app.auth3

import android.os.Parcelable

interface SettingsBundle : Parcelable {
    val flag: Flag?

    val managed: ManagedFeature?

    val optional: OptionalFeature?
}
