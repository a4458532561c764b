/*
 * Defines two reader commands: one carries a transaction id and the other also carries an account
 * string. Their constructors are internal, so only this module can build them.
 */
package app.payment

import card.reader.Command
import java.util.UUID

sealed class TransactionCommand : Command {
    class TransactionIdCommand internal constructor(val transactionId: UUID): TransactionCommand()

    class TransactionAccountCommand internal constructor(val transactionId: UUID, val account: String): TransactionCommand()
}
