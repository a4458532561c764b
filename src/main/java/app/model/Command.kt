/*
 * Command variants carrying either a PaymentResult or a RefundFailure.
 */
package app.model

import callbacks.RefundFailure
import payments.model.PaymentResult

sealed class Command {
    class Submit(val payload: PaymentResult) : Command()
    class Navigate(val destination: RefundFailure) : Command()
}
