package app.model

import android.util.Base64
import java.util.UUID

internal object UuidEncoder {
    fun encodeSessionId(uuid: UUID): String = encodeUuid(uuid)

    private fun encodeUuid(uuid: UUID): String {
        val text = uuid.toString()
        // A UUID string is 36 ASCII bytes, which encode to exactly 48 URL-safe characters with no
        // padding.
        val bytes = text.toByteArray()
        // Falls back to the plain UUID text when encoding is unavailable.
        val encoded: String? = try {
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: AssertionError) {
            null
        }
        return encoded ?: text
    }
}
