/*
 * Event variants carrying either a PaymentResult or a RefundError.
 */
package app.model

import callbacks.RefundError
import payments.model.PaymentResult

sealed class Event {
    class Selection(val payload: PaymentResult) : Event()
    class Navigation(val destination: RefundError) : Event()
}
