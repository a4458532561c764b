package app.config

import card.reader.AccessibilityConfig

/**
 * The SDK session's settings that the reader store hands to the built-in reader module
 * (ReaderModule.Factory.create takes them as its accessibility configuration).
 */
interface SessionConfig : AccessibilityConfig
