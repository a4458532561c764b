/*
 * Provides one lazily created Logger2 tagged "PresentCardFragment" as a Logger2.Companion
 * extension.
 */
package app.payment4

import app.platform.Logger2

private val Logger2.Companion.presentCardLogger: Logger2 by lazy {
    Logger2.create("PresentCardFragment")
}

val Logger2.Companion.presentCardFragment: Logger2
    get() = presentCardLogger
