package app.transaction

import android.content.Context
import android.os.Build

/**
 * The host device's built-in reader: whether the device is a Touch terminal with one
 * (isSupported), the tag the reader store keeps it under, and its name.
 */
class ReaderInfo(val isSupported: Boolean, val tag: String, val name: String) {

    class Factory private constructor() {

        fun from(context: Context): ReaderInfo =
            ReaderInfo(ReaderSettings.get(context).isTouchReader(), TOUCH_READER_TAG, Build.MODEL ?: TOUCH_READER_TAG)

        companion object {
            val INSTANCE: Factory = Factory()
        }
    }

    companion object {
        private const val TOUCH_READER_TAG = "DatecsTouchV1"

        val FACTORY: Factory = Factory.INSTANCE
    }
}
