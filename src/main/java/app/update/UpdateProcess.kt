package app.update

import card.reader.CardReader
import card.reader.Device

/** A reader state of a software update; Running while the update is being written to the reader. */
interface UpdateProcess {
    interface Running : UpdateProcess {
        val config: Device
        val reader: CardReader
        val session: ConfigurationResult
    }
}
