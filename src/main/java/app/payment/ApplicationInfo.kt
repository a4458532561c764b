/*
 * Describes a payment application with its currency and allowed amount range, and writes it to or
 * reads it from a stream as two UTF strings followed by two longs.
 */
package app.payment

import java.io.DataInputStream
import java.io.DataOutputStream

class ApplicationInfo(
    val name: String,
    val currencyCode: String,
    val minAmount: Long,
    val maxAmount: Long,
) {
    fun write(stream: DataOutputStream) {
        stream.writeUTF(name) // Name
        stream.writeUTF(currencyCode) // Currency
        stream.writeLong(minAmount) // MinAmount
        stream.writeLong(maxAmount) // MaxAmount
    }
    
    companion object Deserializer {
        /**
         * Reads the fields in the same order write emits them, so any change to one side must be
         * matched on the other.
         */
        fun read(stream: DataInputStream): ApplicationInfo {
            return ApplicationInfo(
                name = stream.readUTF(),
                currencyCode = stream.readUTF(),
                minAmount = stream.readLong(),
                maxAmount = stream.readLong(),
            )
        }
    }
}
