package app.reader

import card.reader.Command

/**
 * Displays the text on the reader.
 */
class DisplayTextCommand(val text: String) : Command
