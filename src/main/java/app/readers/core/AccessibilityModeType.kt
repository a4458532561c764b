package app.readers.core

/**
 * The accessibility modes a touch terminal can offer.
 */
enum class AccessibilityModeType {
    HighContrast,
    Speech,
}
