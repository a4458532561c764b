package app.reader

import card.reader.Command

/**
 * Shows the prompt on the reader while the amount is entered.
 */
class WaitForAmountCommand(val amountPrompt: String) : Command
