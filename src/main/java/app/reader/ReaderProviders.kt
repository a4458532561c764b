/*
 * Holds one logger and two schedulers as lazy singletons, each built by its Init object on first
 * access and reused afterwards. The getters ignore their Companion argument, which only lets
 * extensions such as Logger2.Companion.readers reach them.
 */
package app.reader

import app.platform.Logger2
import app.scheduler.Scheduler

object ReaderProviders {
fun getReadersManagerCache(scheduler: Scheduler.Companion): Scheduler {
    return readersManagerCache.value
}

fun getReadersManager(logger: Logger2.Companion): Logger2 {
    return readersManager.value
}

fun getReadersTransportCache(scheduler: Scheduler.Companion): Scheduler {
    return readersTransportCache.value
}

/**
 * Kotlin's default lazy is synchronized, so concurrent first calls still create one instance.
 */
private val readersManager = lazy(ReadersManagerInit)
private val readersManagerCache = lazy(ReadersManagerCacheInit)
private val readersTransportCache = lazy(ReadersTransportCacheInit)
}

/** The "ReadersManager" logger, as the reader store names it. */
val Logger2.Companion.readers: Logger2
    get() = ReaderProviders.getReadersManager(this)
