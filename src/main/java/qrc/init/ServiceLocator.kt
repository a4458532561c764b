/*
 * Holds the published Dependencies and lazily creates one Scheduler and one Logger2, both named
 * "PayPalQrc", returned on every call; the Companion arguments are ignored.
 */
package qrc.init

import app.platform.Logger2
import app.scheduler.Scheduler
import app.venmo2.Dependencies

object ServiceLocator {
    internal var current: Dependencies? = null

    private val coreServiceProvider: Scheduler by lazy {
        Scheduler.create("PayPalQrc")
    }

    private val loggerProvider: Logger2 by lazy {
        Logger2.create("PayPalQrc")
    }

    internal fun getCoreService(scheduler: Scheduler.Companion): Scheduler = coreServiceProvider

    internal fun getLogger(logger: Logger2.Companion): Logger2 = loggerProvider
}
