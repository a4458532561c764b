package payment.datecs

import app.payment.PaymentError
import card.reader.Command
import card.reader.Record

/**
 * Commands of the descriptor fetch that ReaderRegistry sends to a reader's state machine: read one
 * record, the records to read, the chunks read, or the failure.
 */
sealed class Payload : Command {
    class PayloadSingle(val data: Record.RecordBuilder) : Payload() {
        override fun toString(): String = "PayloadSingle"
    }

    class PayloadItems(val items: List<Record>) : Payload()

    class PayloadChunks(val chunks: List<ByteArray>) : Payload()

    class PayloadWrapper(val value: PaymentError) : Payload()
}
