package app.payment

import card.reader.Command
import java.util.UUID

/**
 * System events for transaction changes
 */
sealed class TransactionEvent : Command {
    /**
     * Carries a transaction id with text, delivered to the reader as a Command.
     */
    class TransactionIdEvent(val id: UUID, val text: String) : TransactionEvent()
}
