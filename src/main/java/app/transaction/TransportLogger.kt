/*
 * Provides one lazily created logger, named TouchV1 and tagged Transport, to every caller.
 */
package app.transaction

import app.platform.Logger2

private val transportLogger: Logger2 by lazy { Logger2.create("TouchV1").withTag("Transport") }

fun Logger2.Companion.getTransportLogger(): Logger2 = transportLogger
