/*
 * Reads pager indicator settings once from a styled-attribute array and exposes them as read-only
 * values: visible-dot limit, two dot colours, animation flag and two optional texts.
 */
package app.widget.pager

import android.content.res.TypedArray
import androidx.core.content.res.ResourcesCompat
import app.res.AttributeIds
import app.res.ColorRes

class OttoPagerIndicatorAttributes(private val attrsTypedArray: TypedArray) {
    var maxVisibleDots: Int = 5
        private set
    var selectedDotColor: Int = 0
        private set
    var unselectedDotColor: Int = 0
        private set
    var isAnimated: Boolean = false
        private set
    var primaryText: String? = null
        private set
    var secondaryText: String? = null
        private set

    /**
     * Absent attributes fall back, for example maxVisibleDots to 5 and colours to themeless
     * resource colours. The finally block recycles the array even if a read throws, so it must not
     * be read after construction.
     */
    init { try {
            maxVisibleDots = attrsTypedArray.getInt(AttributeIds.maxVisibleDots, 5)
            selectedDotColor = attrsTypedArray.getColor(AttributeIds.selectedDotColor,
                    ResourcesCompat.getColor(attrsTypedArray.resources, ColorRes.selectedDot, null))
            unselectedDotColor = attrsTypedArray.getColor(AttributeIds.unselectedDotColor,
                    ResourcesCompat.getColor(attrsTypedArray.resources, ColorRes.unselectedDot, null))

            isAnimated = attrsTypedArray.getBoolean(AttributeIds.animated, false)

            primaryText = attrsTypedArray.getString(AttributeIds.primaryText)
            secondaryText = attrsTypedArray.getString(AttributeIds.secondaryText)
        } finally { attrsTypedArray.recycle() }
    }

    /**
     * Equality and hash come from the wrapped array, not from the values read out of it.
     */
    override fun equals(other: Any?): Boolean = this === other ||
            other is OttoPagerIndicatorAttributes && attrsTypedArray == other.attrsTypedArray

    override fun hashCode(): Int = attrsTypedArray.hashCode()

    override fun toString(): String = "OttoPagerIndicatorAttributes(attrsTypedArray=$attrsTypedArray)"

}
