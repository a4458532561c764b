package app.protocol

import app.payments.CardEntryMode
import emv.Frame
import emv.parseCardData

/** A card's data as a reader frame brought it, with the way the card was read when the reader said so. */
class CardReading(
    val entryMode: CardEntryMode?,
    val data: Map<Long, ByteArray>,
)

fun Frame.toCardReading(entryMode: CardEntryMode? = null): CardReading = CardReading(entryMode, parseCardData(this))
