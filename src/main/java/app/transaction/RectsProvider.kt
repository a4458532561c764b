/*
 * Loads touch rectangles for the screen. The factory reads the app's manifest meta-data and hands
 * it to AreasReader, together with the display metrics and an XML resource loader.
 */
package app.transaction

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect

fun interface RectsProvider {

    fun read(): List<Rect>

    class Factory private constructor() {

        fun create(context: Context): RectsProvider {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Null when the manifest declares no meta-data, and passed on as it is.
            val bundle = info.metaData
            val loader = { id: Int -> context.resources.getXml(id) }
            return AreasReader(context.resources.displayMetrics, bundle, loader)
        }

        companion object {

            val INSTANCE: Factory = Factory()
        }
    }

    companion object {

        val FACTORY: Factory = Factory.INSTANCE
    }
}
