/*
 * Shares one lazily created refunds logger through getLogger().
 */
package app.refund2

import app.platform.Logger2

private val loggerLazy = lazy { Logger2.create("RefundsManager") }
internal fun Logger2.Companion.getLogger() = loggerLazy.value
