package info

import app.update.UpdateResult
import card.reader.CardReader
import card.reader.CardStatus
import card.reader.Level2

/** This reader with another update state (how fetching its update went); its card status and battery stay. */
fun CardReader.withUpdate(updateState: UpdateResult): CardReader {
    val reader = this
    return object : CardReader {
        override fun getStatus(): CardStatus = reader.status
        override fun getResult(): UpdateResult = updateState
        override fun getSession(): Level2 = reader.session
        override fun toString(): String = "CardReader(${reader.status}, $updateState)"
    }
}
