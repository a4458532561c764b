package app.payments

/** How the card's data reached the reader, as the V2 machine records it on a card reading. */
enum class CardEntryMode {
    Chip,
}
