/*
 * Hands out a random (version 4) UUID, a new one per call.
 */
package app.util

import java.util.UUID

object UuidFactory {
    fun random(): UUID = UUID.randomUUID()
}
