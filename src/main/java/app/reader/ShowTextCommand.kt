package app.reader

import card.reader.Command

/**
 * Shows the text on the reader's screen.
 */
class ShowTextCommand(val text: String) : Command
