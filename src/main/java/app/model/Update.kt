/*
 * Update variants: four payload-free singletons, plus Value carrying a PaymentResult.
 */
package app.model

import payments.model.PaymentResult

sealed class Update {
    object Begin : Update()
    object Noop : Update()
    object Skip : Update()
    object Flush: Update()
    class Value(val payload: PaymentResult) : Update()
}
