/*
 * Reader command carrying a text message tagged to one transaction.
 */
package app.payment

import card.reader.Command
import java.util.UUID

sealed class MessageEvent : Command {
    class TaggedMessage(
        val transactionId: UUID,
        val tag: String,
    ) : MessageEvent()
}
