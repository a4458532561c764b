package payments.refunds

import app.platform.Logger

private val logger by lazy { Logger.create("PaymentRefunds") }

/** The card refund screen's logger. */
val Logger.Companion.paymentRefunds: Logger
    get() = logger
