package app.text

import app.payments.R

/** String resource ids for the reader update messages (src/main/res/values/bluetooth_strings.xml). */
object TagFormatter {
    /** Shown when the backend's update answer lacks the reader's command or context. */
    @JvmField val DEFAULT = R.string.reader_update_failed_message
}
