package app.reader

import card.reader.Command

/**
 * Tells a reader state machine to disconnect from its reader.
 */
object CancelCommand : Command
