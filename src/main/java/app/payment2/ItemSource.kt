package app.payment2

import android.content.Context
import card.reader.AccessibilityFeature

/**
 * The accessibility features a reader offers for the current payment.
 */
interface ItemSource {
    val items: List<AccessibilityFeature>

    companion object {
        /**
         * Lists the provider's features only while Android accessibility is on.
         */
        fun create(context: Context, provider: () -> List<AccessibilityFeature>): ItemSource =
            AccessibilityItemSource(context, provider)
    }
}
