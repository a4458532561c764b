/*
 * Defines the read-only transaction data shared by payment configs and builds a concrete instance
 * through create.
 */
package app.payment

import java.util.UUID

/**
 * Represents the transaction data for a payment
 */
abstract class Transaction {
    abstract val amount: Long

    abstract val amountDetails: PaymentReference
    abstract val id: UUID

    abstract val cardReaderMode: CommandOutcome

    abstract val readerMode: Setting

    abstract val isCardPresent: Boolean
    abstract val isOnline: Boolean
    abstract val isSignatureRequired: Boolean
    companion object {
        /**
         * Passes its arguments positionally to ReaderTransactionParams, so their order must match
         * that constructor; isOfflineAllowed is not passed on as such but only as its negation.
         */
        fun create(
            id: UUID,
            amount: Long,
            amountDetails: PaymentReference,
            readerMode: Setting,
            isCardPresent: Boolean,
            isSignatureRequired: Boolean,
            isOfflineAllowed: Boolean,
            cardReaderMode: CommandOutcome,
        ): Transaction = ReaderTransactionParams(
            id,
            amount,
            amountDetails,
            readerMode,
            isCardPresent,
            isSignatureRequired,
            // Online only when the payment may not be taken offline.
            !isOfflineAllowed,
            cardReaderMode,
        )
    }
}
