/*
 * Gives access to one lazily created logger named "ReaderSettings".
 */
package app.reader2

import app.platform.Logger2

/**
 * Kotlin's default lazy mode synchronizes the first access, so the logger is created once.
 */
private val settings = lazy { Logger2.create("ReaderSettings") }

/**
 * Returns the same shared logger on every call.
 */
fun getSettings(tag: Logger2.LogTags): Logger2 {
    return settings.value
}
