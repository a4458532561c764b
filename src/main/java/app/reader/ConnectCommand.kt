package app.reader

import card.reader.Command

/**
 * Tells a reader state machine to connect to its reader.
 */
object ConnectCommand : Command
