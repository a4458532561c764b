package card.reader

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
