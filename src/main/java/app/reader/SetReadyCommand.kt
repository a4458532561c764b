package app.reader

import card.reader.Command

/**
 * Shows the reader's ready screen, with the terminal id when there is one.
 */
class SetReadyCommand(val terminalId: String?) : Command
