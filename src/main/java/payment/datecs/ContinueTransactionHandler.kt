package payment.datecs

import app.payment.TransactionConfig
import app.scheduler.Scheduler
import card.reader.Command
import card.reader.ReaderListener

/**
 * Reader listener that continues a transaction after a cardholder-verification step from the
 * reader (CvmEvent). PaymentSession registers it through [Companion.invoke].
 */
interface ContinueTransactionHandler : ReaderListener {

    /** The step the reader reports; CvmRegistry picks the entry mode by its ordinal. */
    enum class CardInteractionStep { InsertCard, UseAnotherCard, OnDeviceCVMRequired }

    sealed interface ReaderAction : Command {
        /** Continues the transaction with [request], which carries the chosen entry mode. */
        class ContinueTransactionAction(val request: TransactionConfig) : ReaderAction
    }

    companion object {
        operator fun invoke(scheduler: Scheduler): ContinueTransactionHandler = CvmRegistry(scheduler)
    }
}
