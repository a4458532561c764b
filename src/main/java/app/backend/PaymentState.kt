/*
 * States that are also card reader Commands: four objects with no data, and classes that carry
 * loaded records with their BackendRequest, a RecordBuilder or a Failure2.
 */
package app.backend

import card.reader.Command
import card.reader.Record

internal sealed class PaymentState : Command {
    object Busy : PaymentState()
    object Idle : PaymentState()
    object Closed : PaymentState()
    object Unavailable : PaymentState()
    class Loaded(val records: List<Record>, val context: BackendRequest) :
        PaymentState()

    class Error(val builder: Record.RecordBuilder) : PaymentState()

    class Failed(val builder: Record.RecordBuilder) : PaymentState()

    class Ready(val failure: Failure2) : PaymentState()
}
