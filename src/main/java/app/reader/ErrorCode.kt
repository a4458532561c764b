package app.reader

import card.reader.Command

/**
 * Asks the reader for its information: serial number, versions, battery (command 257).
 */
object ErrorCode : Command
