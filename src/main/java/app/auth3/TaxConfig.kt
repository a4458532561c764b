/*
 * Parcelable per-currency map of string-keyed Interval entries, plus supported reader strings.
 */
package app.auth3

import android.os.Parcelable

interface TaxConfig : Parcelable {
    val configByCurrency: Map<CurrencyCode, Map<String, Interval>>

    val supportedReaders: Set<String>
}
