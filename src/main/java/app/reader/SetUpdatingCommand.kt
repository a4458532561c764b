package app.reader

import card.reader.Command

/**
 * Shows the update label on the reader.
 */
class SetUpdatingCommand(val label: String) : Command
