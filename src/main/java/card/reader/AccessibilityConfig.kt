package card.reader

/**
 * An accessibility setting a reader can be put in (a high-contrast theme, or none).
 */
interface AccessibilityConfig
