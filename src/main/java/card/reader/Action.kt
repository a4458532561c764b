package card.reader

/**
 * What a reader hands on with a card read or received data (SessionCommand.CardRead / DataReceived).
 */
interface Action
