/*
 * Lazily creates one shared Logger2 named PaymentViewModel and returns it on every call.
 */
package payment.flow

import app.platform.Logger2

private val viewModel: Logger2 by lazy {
    Logger2.create("PaymentViewModel")
}

fun Logger2.Companion.getPaymentViewModel(): Logger2 {
    return viewModel
}
