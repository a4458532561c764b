/*
 * Stores a payment configuration (currency, application items, offline flag, optional allocation
 * and optional gratuity) and converts it to and from a binary stream. Each class writes its fields
 * in a fixed order, and its matching `read` must consume them in exactly that order. Optional
 * parts are preceded by a boolean presence flag. Nested `Allocation` and `Gratuity` handle their
 * own bytes, and `ApplicationInfo` items write themselves, so any change to one `serialize` needs
 * the same change in its reader.
 */
package app.payment3

import app.core.ApiException
import app.payment.AmountType
import app.payment.ApplicationInfo
import app.platform.Logger2
import app.payment.paymentLogger
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency

class PaymentConfig(
    val currency: Currency,
    val items: List<ApplicationInfo>,
    val offlineEnabled: Boolean,
    val allocation: Allocation?,
    val gratuity: Gratuity?,
) {
    /**
     * Written as the long total, then the number of shares, then each share as an int; for shares
     * [30, 70] that is a long followed by ints 2, 30, 70.
     */
    class Allocation(
        val total: Long,
        val shares: IntArray,
    ) {
        fun serialize(stream: DataOutputStream) {
            stream.writeLong(total)
            stream.writeInt(shares.size)
            for (v in shares) {
                stream.writeInt(v)
            }
        }

        companion object Deserializer {
            fun read(stream: DataInputStream): Allocation {
                val total = stream.readLong()
                val shareCount = stream.readInt()
                val shares = IntArray(shareCount)
                for (i in 0 until shareCount) {
                    shares[i] = stream.readInt()
                }
                return Allocation(total, shares)
            }
        }
    }

    class Gratuity(val type: AmountType, val label: String, val percent: Int, val included: Boolean) {
        fun serialize(stream: DataOutputStream) {
            // The enum is stored as a fixed numeric code rather than its ordinal or name, so
            // reordering `AmountType` does not change stored data; any new constant needs a code
            // here and in `read`.
            stream.writeInt(
                when (type) {
                    AmountType.Extra -> 1
                    AmountType.Total -> 2
                },
            )
            stream.writeUTF(label)
            stream.writeInt(percent)
            stream.writeBoolean(included)
        }

        companion object Deserializer {
            fun read(stream: DataInputStream): Gratuity {
                // Any code other than 1 or 2 stops reading with an `IOException` instead of
                // falling back to a default type.
                val type = when (val tv = stream.readInt()) {
                    1 -> AmountType.Extra
                    2 -> AmountType.Total
                    else -> throw IOException("Unknown gratuity type $tv")
                }
                val label = stream.readUTF()
                val percent = stream.readInt()
                val included = stream.readBoolean()

                return Gratuity(type, label, percent, included)
            }
        }
    }

    fun serialize(stream: DataOutputStream) {
        // Only the ISO 4217 code is stored; `read` rebuilds the `Currency` from it.
        stream.writeUTF(currency.currencyCode)
        stream.writeInt(items.size)
        for (item in items) {
            item.write(stream)
        }

        stream.writeBoolean(offlineEnabled)

        // The flag comes first so the reader knows whether allocation bytes follow before it reads
        // any of them.
        if (allocation != null) {
            stream.writeBoolean(true)
            allocation.serialize(stream)
        } else {
            stream.writeBoolean(false)
        }

        if (gratuity != null) {
            stream.writeBoolean(true)
            gratuity.serialize(stream)
        } else {
            stream.writeBoolean(false)
        }
    }

    companion object Deserializer {
        fun read(stream: DataInputStream): PaymentConfig {
            val currencyTag = stream.readUTF()
            // An unrecognized code is logged and then rethrown as `IOException`, so callers only
            // need to handle one exception type for a bad stream.
            val currency = try {
                Currency.getInstance(currencyTag)
            } catch (e: IllegalArgumentException) {
                val message = "Failed to parse currency $currencyTag"
                paymentLogger(Logger2).debug(message, ApiException("payment-config-deserialize", message, e))

                throw IOException(e)
            }

            val itemCount = stream.readInt()
            // A count of zero or less gives an empty list, because the range is empty.
            val items = (0 until itemCount).map {
                ApplicationInfo.Deserializer.read(stream)
            }.toList()

            val offlineEnabled = stream.readBoolean()
            val allocation = if (stream.readBoolean()) {
                Allocation.read(stream)
            } else {
                null
            }
            val gratuity = if (stream.readBoolean()) {
                Gratuity.read(stream)
            } else {
                null
            }

            return PaymentConfig(currency, items, offlineEnabled, allocation, gratuity)
        }
    }
}
