package screen

import app.update.UpdateResult
import card.reader.CardReader
import card.reader.CardStatus
import card.reader.Level2

/** The reader as known before it has reported anything: no card, battery unknown. */
object DeviceDefaults {
    /** A fresh reader that holds only what fetching its update descriptors gave (signature). */
    fun createDeviceInfo(signature: UpdateResult): CardReader = object : CardReader {
        override fun getStatus(): CardStatus = CardStatus.Unknown
        override fun getResult(): UpdateResult = signature
        override fun getSession(): Level2 = Level2.Unknown
        override fun toString(): String = "CardReader(${CardStatus.Unknown}, $signature)"
    }
}
