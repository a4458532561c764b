/*
 * Resolves a named file inside a datastore folder under the application's files directory.
 */
package app.storage

import android.content.Context
import java.io.File

internal fun Context.getDataStoreFile(fileName: String) =
    File(applicationContext.filesDir, "datastore/$fileName")
