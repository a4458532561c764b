package app.reader

import card.reader.Command

/**
 * A command for the reader's screen: it is sent only while the screen is active.
 */
interface ScreenCommand : Command
