package app.core

import java.util.Locale

/**
 * Formats a range of bytes as an uppercase hex string.
 */
fun toHexString(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): String = bytes.drop(offset).take(length)
        .joinToString(separator = "") { it.toInt().and(0xff).toString(16).padStart(2, '0') }.uppercase(Locale.ROOT)
