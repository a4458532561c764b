/*
 * Stores per-currency maps of named Timestamps entries, plus a timestamp and a reader set, and
 * moves them through a Parcel. writeToParcel flattens the nested map into a Bundle of Bundles,
 * with one inner Bundle per currency keyed by entry name. It then writes the timestamp and the
 * readers as a list. The Parcel constructor reads the same three items back in that order and
 * rebuilds the map through readConfigByCurrency.
 */
package app.auth3

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * Transaction configuration, keyed by currency, together with the set of supported readers.
 *
 * @property configByCurrency A mapping of currencies to their named [Timestamps] entries.
 * @property supportedReaders The readers this configuration supports.
 */
class TransactionConfig (override val configByCurrency : Map<CurrencyCode, Map<String, Timestamps>>, val timeStamp : Long, override val supportedReaders : Set<String>) : TaxConfig {
    constructor(parcel: Parcel) : this(
        readConfigByCurrency(parcel.readBundle(TransactionConfig::class.java.classLoader)!!),
        parcel.readLong(),
        parcel.createStringArrayList()!!.toSet()
    )

    override fun equals(other: Any?): Boolean {
        return (other is TransactionConfig && other.configByCurrency == configByCurrency && other.timeStamp == timeStamp && other.supportedReaders == supportedReaders)
    }

    override fun hashCode(): Int {
        return Objects.hash(configByCurrency, timeStamp, supportedReaders)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val bundle = Bundle()

        configByCurrency.forEach { (currency, timeStampMap) ->
            val bundleForCurrencies = Bundle()

            timeStampMap.forEach { key, value ->
                bundleForCurrencies.putParcelable(key, value)
            }

            // The outer key is currency.toString(), while reading matches it against CurrencyCode
            // names, so the two must agree for the value to read back.
            bundle.putBundle(currency.toString(), bundleForCurrencies)
        }

        parcel.writeBundle(bundle)
        parcel.writeLong(timeStamp)
        parcel.writeStringList(supportedReaders.toList())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TransactionConfig> {
        // Each key of the outer bundle must be the name of a CurrencyCode, otherwise NoSuchElementException is thrown.
        private fun readConfigByCurrency(bundle: Bundle): Map<CurrencyCode, Map<String, Timestamps>> {
            return bundle.keySet().associate { key ->
                val currency = CurrencyCode.values().first { it.name == key }
                // Every outer value must be a non-null Bundle holding non-null Timestamps, or the
                // !! throws.
                val currencyBundle = bundle.getBundle(key)!!

                currency to currencyBundle.keySet().associateWith {
                    currencyBundle.getParcelable<Timestamps>(it)!!
                }
            }
        }

        override fun createFromParcel(parcel: Parcel): TransactionConfig {
            return TransactionConfig(parcel)
        }

        override fun newArray(size: Int): Array<TransactionConfig?> {
            return arrayOfNulls(size)
        }
    }}
