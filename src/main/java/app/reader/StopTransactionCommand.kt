package app.reader

import card.reader.Command

/**
 * Stops the transaction running on the reader.
 */
object StopTransactionCommand : Command
