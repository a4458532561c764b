/*
 * Converts integer codes from the native touch layer into accessibility mode and high-contrast
 * theme values. Any unknown code returns null, so callers using mapNotNull simply drop it.
 */
package app.transaction

import app.readers.core.AccessibilityModeType
import card.reader.HighContrastTheme

object AccessibilityModeMapper {

    fun toMode(value: Int): AccessibilityModeType? {
        return when (value) {
            1 -> AccessibilityModeType.HighContrast
            2 -> AccessibilityModeType.Speech
            else -> {
                null
            }
        }
    }
}

object ContrastMapper {

    /**
     * Codes 1 to 4 are the same numbers that the backend's setContrast sends back down.
     */
    fun toContrast(value: Int): HighContrastTheme? {
        return when (value) {
            1 -> HighContrastTheme.HighContrastWhiteOnBlack
            2 -> HighContrastTheme.HighContrastBlackOnYellow
            3 -> HighContrastTheme.HighContrastBlackOnWhite
            4 -> HighContrastTheme.HighContrastWhiteOnBlue
            else -> {
                null
            }
        }
    }
}
