package card.reader

import app.update.UpdateResult

/** This reader with another card status; its update result and session stay. */
fun CardReader.withReaderStatus(status: CardStatus): CardReader {
    val reader = this
    return object : CardReader {
        override fun getStatus(): CardStatus = status
        override fun getResult(): UpdateResult = reader.result
        override fun getSession(): Level2 = reader.session
        override fun toString(): String = "CardReader($status)"
    }
}

/** This reader with another battery level (its session); card status and update result stay. */
fun CardReader.withBatteryLevel(level: Level2): CardReader {
    val reader = this
    return object : CardReader {
        override fun getStatus(): CardStatus = reader.status
        override fun getResult(): UpdateResult = reader.result
        override fun getSession(): Level2 = level
        override fun toString(): String = "CardReader(${reader.status}, $level)"
    }
}
