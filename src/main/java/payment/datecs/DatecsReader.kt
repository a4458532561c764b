package payment.datecs

import app.auth3.Account
import app.network2.NetworkMonitor
import app.payment.PaymentError
import app.payment.ReaderCommand
import app.scheduler.Scheduler
import app.state2.StateFlow
import card.reader.Command
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.Record
import java.util.Calendar
import java.util.UUID

/**
 * Starts the transaction on a Datecs reader and hands the card data it reads on: the commands
 * that PaymentSession's reader listener sends to a reader's state machine ([ReaderEvent]).
 */
interface DatecsReader : ReaderListener {

    sealed class ReaderEvent : Command {
        /** Starts the transaction on the reader with [builder]'s record, in conversation [tag]. */
        class ReaderRequest(val builder: Record.RecordBuilder, val tag: String) : ReaderEvent()

        /** The reader read the card: [payload] goes to the backend for authorisation with [chunks]. */
        class CardDataReceived(val requestId: UUID, val payload: ReaderCommand, val chunks: List<ByteArray>) : ReaderEvent()

        /** The reader finished the transaction: [payload] goes to the backend for validation with [chunks]. */
        class TransactionDataSent(val requestId: UUID, val payload: ReaderCommand, val chunks: List<ByteArray>) : ReaderEvent()

        /** The transaction could not be started on the reader. */
        class ReaderStatusEvent(val status: PaymentError) : ReaderEvent()
    }

    companion object {
        fun create(
            networkMonitor: NetworkMonitor,
            calendar: () -> Calendar,
            resources: PaymentRequestFactory,
            scheduler: Scheduler,
            account: StateFlow<Account?>,
        ): DatecsReader = DatecsReaderImpl(networkMonitor, calendar, resources, scheduler, account)
    }
}
