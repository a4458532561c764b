package payment.datecs

import card.reader.Command
import card.reader.Record

/**
 * Commands that carry update descriptors to a reader: one record to send (PayloadSingle).
 */
sealed class Payload : Command {
    class PayloadSingle(val data: Record.RecordBuilder) : Payload() {
        override fun toString(): String = "PayloadSingle"
    }
}
