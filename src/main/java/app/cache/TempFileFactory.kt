/*
 * Builds a File in the app cache directory, named by a random UUID, without creating it.
 */
package app.cache

import android.content.Context
import java.io.File
import java.util.UUID

object TempFileFactory {
    fun createTempFile(context: Context): File {
        val uuid = UUID.randomUUID().toString()
        return File(context.cacheDir, uuid)
    }
}
