package app.transaction

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Reader settings of the host device. A touch reader is the built-in reader of the Touch
 * terminal, whose app carries the touch reader settings screen.
 */
class ReaderSettings(private val touchReader: Boolean) {

    fun isTouchReader(): Boolean = touchReader

    companion object {
        private const val TOUCH_SETTINGS = "com.zalsavel.android.sdk.payment.settings.ActivityTouchReaderInfoSettings"

        fun get(context: Context): ReaderSettings {
            val intent = Intent().setComponent(ComponentName(context.applicationContext, TOUCH_SETTINGS))
            return ReaderSettings(context.packageManager.resolveActivity(intent, 0) != null)
        }
    }
}
