/*
 * Sends each message to logcat under the single tag "Identity": d and log write at debug level, w
 * and warn at warning level, e and error at error level, and i at info level. JvmStatic lets Java
 * callers use them as Logger.d(...).
 */
package logging

import android.util.Log

/**
 * Static log of the identity library and the GATT profiles, written to logcat under one tag.
 */
class Logger {
    companion object {
        private const val TAG = "Identity"

        @JvmStatic
        fun d(message: String) {
            Log.d(TAG, message)
        }

        @JvmStatic
        fun i(message: String) {
            Log.i(TAG, message)
        }

        @JvmStatic
        fun w(message: String) {
            Log.w(TAG, message)
        }

        @JvmStatic
        fun e(message: String) {
            Log.e(TAG, message)
        }

        @JvmStatic
        fun warn(message: String) {
            Log.w(TAG, message)
        }

        @JvmStatic
        fun error(message: String) {
            Log.e(TAG, message)
        }

        @JvmStatic
        fun log(message: String) {
            Log.d(TAG, message)
        }
    }
}
