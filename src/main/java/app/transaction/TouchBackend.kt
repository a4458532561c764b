package app.transaction

import app.readers.core.AccessibilityModeType
import card.reader.AccessibilityConfig
import java.util.concurrent.TimeUnit

/**
 * The touch terminal's screen, accessibility modes, LEDs and the link to its built-in reader.
 */
interface TouchBackend {
    fun sendRegions()
    fun availableAccessibilityModes(): List<AccessibilityModeType>
    fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityConfig>
    fun setContrast(mode: AccessibilityModeType?, contrast: AccessibilityConfig)
    fun openSession(timeout: Long, unit: TimeUnit): TouchSession?
    fun clear()
    fun writeText(id: Long, text: CharSequence)
    fun readText(id: Long): String
    fun setEnabled(enabled: Boolean)
}
