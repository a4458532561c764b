package app.reader

import card.reader.Command

/**
 * Shows the software update status on the reader.
 */
class UpdatingCommand(val status: String) : Command
