/*
 * Declares a reader command that carries a transaction id and an amount.
 */
package app.payment

import card.reader.Command
import java.util.UUID

internal sealed class ReaderEvent() : Command {
    class ReaderTransactionEvent(val transactionId: UUID, val amount: Int) : ReaderEvent()
}
