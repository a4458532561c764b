package app.reader2

import app.platform.Logger2

/**
 * Default lazy is synchronized, so the logger is created once even on concurrent first use.
 */
private val lazyLogger = lazy(LogInitializer)

/** Shared logger of the readers info loader, created on first use. */
fun Logger2.LogTags.getLogger() : Logger2 = lazyLogger.value

/**
 * An object implementing the function type, so it can be passed to lazy.
 */
private object LogInitializer: () -> Logger2 {
    override fun invoke() = Logger2.create("ReadersInfoLoader")
}
