package app.bluetooth

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Holds the scanner in Connecting for one address while a connection is opened (ConnectionLocker).
 */
interface ConnectionLock {
    @Throws(IOException::class)
    fun lock(tag: String?, timeout: Long, unit: TimeUnit?): Boolean

    fun unlock()
}
