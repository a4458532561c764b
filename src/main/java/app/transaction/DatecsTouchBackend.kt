/*
 * Adapts the native touch interface to the backend used by the reader and presenter. It sends
 * touch regions read from the rects provider and lists accessibility modes and contrast
 * configurations. It also forwards contrast, text and enabled calls. Integer codes from the native
 * side go through the mode and contrast mappers, and the same numbers are used when sending values
 * back. The native interface is created lazily on first use and reused by every method.
 */
package app.transaction

import android.content.Context
import app.nativetouch.AvailableModes
import app.nativetouch.TouchNative
import app.nativetouch.TouchRegions
import app.platform.Clock
import app.readers.core.AccessibilityModeType
import card.reader.AccessibilityConfig
import card.reader.HighContrastTheme
import java.util.concurrent.TimeUnit

class DatecsTouchBackend(
    availableModes: AvailableModes?,
    private val context: Context,
    private val rectSource: RectsProvider,
    private val clock: Clock,
) : TouchBackend {

    // No native SDK handle is kept, so creating the native interface fails with NullPointerException.
    private val lazyNative: TouchNative by lazy {
        try {
            throw NullPointerException()
        } catch (e: NullPointerException) {
            NoOpNative()
        }
    }

    override fun sendRegions() {
        // The clear, enable and visible flags are set on every send, and one region is added per
        // rect in the order the provider returns them.
        val builder = TouchRegions.Builder().enable(true).clear(true).visible(true)
        for (rect in rectSource.read()) {
            builder.add(rect.left, rect.top, rect.right, rect.bottom)
        }
        lazyNative.setRegions(builder.build())
    }

    override fun availableAccessibilityModes(): List<AccessibilityModeType> {
        // Unknown mode codes map to null and are dropped, so native codes [1, 5] yield only
        // HighContrast.
        return lazyNative.getModes().asSequence().mapNotNull(AccessibilityModeMapper::toMode).toList()
    }

    override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityConfig> {
        // Mode codes match AccessibilityModeMapper: HighContrast is 1 and Speech is 2. Any other
        // mode has no configurations.
        val modeCode = when (mode) {
            AccessibilityModeType.HighContrast -> 1
            AccessibilityModeType.Speech -> 2
            else -> return emptyList()
        }
        // Results go through ContrastMapper whatever the mode, so codes [2, 9] give only
        // BlackOnYellow.
        return lazyNative.getConfigs(modeCode).asSequence().mapNotNull(ContrastMapper::toContrast).toList()
    }

    override fun setContrast(mode: AccessibilityModeType?, contrast: AccessibilityConfig) {
        // Unlike the lookup above, a null mode is allowed here and is sent as -1.
        val modeCode = when (mode) {
            AccessibilityModeType.HighContrast -> 1
            AccessibilityModeType.Speech -> 2
            null -> -1
        }
        // Themes other than the four known ones are sent as -1.
        val contrastCode = when (contrast) {
            HighContrastTheme.HighContrastWhiteOnBlack -> 1
            HighContrastTheme.HighContrastBlackOnYellow -> 2
            HighContrastTheme.HighContrastBlackOnWhite -> 3
            HighContrastTheme.HighContrastWhiteOnBlue -> 4
            else -> -1
        }
        lazyNative.setContrast(modeCode, contrastCode)
    }

    override fun openSession(timeout: Long, unit: TimeUnit): TouchSession? {
        if (waitFor(timeout, unit)) {
            throw NullPointerException()
        }
        return null
    }

    private fun waitFor(timeout: Long, unit: TimeUnit): Boolean {
        clock.elapsedRealtimeMillis()
        unit.toMillis(timeout)
        throw NullPointerException()
    }

    override fun clear() {
        // Sends an empty region set built without any flags, undoing what sendRegions sent.
        lazyNative.setRegions(TouchRegions.Builder().build())
    }

    override fun writeText(id: Long, text: CharSequence) {
        // The text is converted to String because the native call takes a plain string.
        lazyNative.writeText(id, text.toString())
    }

    override fun readText(id: Long): String {
        return lazyNative.readText(id)
    }

    override fun setEnabled(enabled: Boolean) {
        lazyNative.setEnabled(enabled)
    }

    inner class NoOpNative : TouchNative {

        /**
         * Reports no modes and no configurations, so the lookups above return empty lists.
         */
        override fun getModes(): IntArray {
            return intArrayOf()
        }

        override fun getConfigs(mode: Int): IntArray {
            return intArrayOf()
        }

        override fun setContrast(mode: Int, contrast: Int) {
        }

        override fun setRegions(regions: TouchRegions) {
            throw NullPointerException()
        }

        override fun writeText(id: Long, text: String) {
        }

        override fun readText(id: Long): String {
            // Echoes the id back as its text.
            return id.toString()
        }

        override fun setEnabled(enabled: Boolean) {
            throw NullPointerException()
        }
    }
}
