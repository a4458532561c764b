/*
 * Lists the presentation styles, each pairing the integer level stored in layout attributes with a
 * color resource; fromLevel maps a stored level back to its style.
 */
package ui.presentation

import designsystem.ColorRes

enum class PresentationStyle(val level: Int, val labelRes: Int) {

    DEFAULT(0, ColorRes.styleDefault),
    INFO(1, ColorRes.styleInfo),
    SUCCESS(2, ColorRes.styleSuccess),
    HIGHLIGHT(3, ColorRes.styleHighlight),
    WARNING(4, ColorRes.styleWarning),
    ERROR(5, ColorRes.styleError);

    companion object {

        // Unknown levels map to DEFAULT
        fun fromLevel(level: Int): PresentationStyle {
            // This is a linear scan, and since levels are unique, 3 yields HIGHLIGHT.
            for (style in values()) {
                if (style.level == level) {
                    return style
                }
            }

            return DEFAULT
        }

    }

}
