/*
 * Lazily creates the manager's tagged logger and a shared transactions scheduler on first use.
 */
package app.payment

import app.platform.Logger2
import app.scheduler.Scheduler

val Logger2.Companion.logger: Logger2 by lazy { Logger2.create("TransactionsManager") }
val store: Lazy<Scheduler> = lazy { Scheduler.create("transactions") }
