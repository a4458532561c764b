package app.payment2

import app.readers.core.AccessibilityModeType
import app.transaction.TouchBackend
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature

/**
 * What the payment presenter says and shows on a touch terminal: numbers as it speaks them, the
 * accessibility hint (mode and setting; none clears it) and the texts it speaks.
 */
interface SpeechPlayer {
    fun formatNumber(number: Long): String

    fun setHint(mode: AccessibilityFeature?, config: AccessibilityConfig?)

    fun speak(id: Long, text: CharSequence)

    companion object {
        /** The touch terminal's own text channel and contrast setting play the speech. */
        fun of(backend: TouchBackend): SpeechPlayer = object : SpeechPlayer {
            override fun formatNumber(number: Long): String = backend.readText(number)

            override fun setHint(mode: AccessibilityFeature?, config: AccessibilityConfig?) =
                backend.setContrast(mode?.let { AccessibilityModeType.valueOf(it.name) }, config ?: NoSetting)

            override fun speak(id: Long, text: CharSequence) = backend.writeText(id, text)
        }
    }

    /** No accessibility setting: the terminal is told none (-1). */
    private object NoSetting : AccessibilityConfig
}
