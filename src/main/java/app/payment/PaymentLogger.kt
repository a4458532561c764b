package app.payment

import app.platform.Logger2

// The shared "Payment" logger that the payment files tag further; created on first use.
private val paymentLoggerLazy = lazy { Logger2.create("Payment") }

fun paymentLogger(companion: Logger2.Companion): Logger2 = paymentLoggerLazy.value

val Logger2.Companion.paymentLog: Logger2 get() = paymentLogger(this)
