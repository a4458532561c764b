/*
 * Exposes one shared, lazily created logger tagged Location through the Logger companion.
 */
package app.core

import app.platform.Logger

private val locationLogger: Logger by lazy { Logger.create("Location") }

val Logger.Companion.location: Logger
  get() = locationLogger
