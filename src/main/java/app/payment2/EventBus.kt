package app.payment2

import app.payment.CommandOutcome

/**
 * The reader's accessibility outcome that a new card payment starts with (TransactionsManagerImpl
 * reads it into Transaction.cardReaderMode).
 */
interface EventBus {
    val outcome: CommandOutcome
}
