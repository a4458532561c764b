package storage

import card.reader.Record

/**
 * One reader update answer from the backend: its conversation context, the commands for the
 * reader and the tag of the request it answers.
 */
class Update(val context: String, val commands: List<Record>, val tag: String)

/**
 * Keeps the last update answer per reader tag.
 */
interface UpdateStore {
    fun get(tag: String): Update?

    fun put(tag: String, update: Update)
}
