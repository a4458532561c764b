/*
 * Keeps a map of string keys to boolean flags, with every read, write and removal done while
 * holding this store's own lock.
 */
package app.refund

/**
 * Synchronized wrapper for flag management.
 */
class FlagStore {
    private val flags = mutableMapOf<String, Boolean>()

    private fun <T> synchronized(block: () -> T): T {
        return kotlin.synchronized(this) {
            block()
        }
    }

    fun mark(uuid: String) = synchronized {
        flags[uuid] = true
    }

    fun isMarked(uuid: String): Boolean = synchronized {
        flags[uuid] ?: false
    }

    fun removeFlag(uuid: String): Boolean? = synchronized {
        flags.remove(uuid)
    }
}
