/*
 * Reads a presentation area's style, margins and paddings from a TypedArray once, in the
 * constructor, and returns them through plain getters. A margin stays null when it is not
 * declared, so callers can tell an unset margin from zero. Each padding side falls back to a
 * shared dimension resource. The array is recycled as soon as reading ends, yet equality, hashing
 * and toString still use it rather than the values read.
 */
package ui.presentation

import android.content.res.TypedArray
import designsystem.AttributeIds
import designsystem.DimenRes

class PresentationAreaAttributes constructor(private val attrsTypedArray: TypedArray) {

    private var style = PresentationStyle.DEFAULT

    private var marginStart: Int? = null
    private var marginEnd: Int? = null
    private var marginTop: Int? = null
    private var marginBottom: Int? = null

    private var paddingStart = 0
    private var paddingEnd = 0
    private var paddingTop = 0
    private var paddingBottom = 0

    init {
        try {
            // This is read first because it is the default for each padding side that the
            // attributes leave unset.
            val dynamicPadding = attrsTypedArray.resources.getDimensionPixelSize(DimenRes.presentationAreaPadding)
            // The default argument is DEFAULT's level 0, so a missing attribute gives DEFAULT, and
            // an unlisted value such as 9 also ends as DEFAULT.
            style = PresentationStyle.fromLevel(attrsTypedArray.getInt(AttributeIds.presentationAreaComponent_resultStyle, style.level))
            // The hasValue check keeps an undeclared margin null, while an explicit 0dp margin
            // becomes 0.
            if (attrsTypedArray.hasValue(AttributeIds.presentationAreaComponent_layout_marginStart)) {
                marginStart = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_layout_marginStart, 0)
            }
            if (attrsTypedArray.hasValue(AttributeIds.presentationAreaComponent_layout_marginEnd)) {
                marginEnd = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_layout_marginEnd, 0)
            }
            if (attrsTypedArray.hasValue(AttributeIds.presentationAreaComponent_layout_marginTop)) {
                marginTop = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_layout_marginTop, 0)
            }
            if (attrsTypedArray.hasValue(AttributeIds.presentationAreaComponent_layout_marginBottom)) {
                marginBottom = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_layout_marginBottom, 0)
            }
            // If only paddingStart is declared, say as 8px, then start is 8 and the other three
            // sides equal dynamicPadding.
            paddingStart = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_android_paddingStart, dynamicPadding)
            paddingEnd = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_android_paddingEnd, dynamicPadding)
            paddingTop = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_android_paddingTop, dynamicPadding)
            paddingBottom = attrsTypedArray.getDimensionPixelOffset(AttributeIds.presentationAreaComponent_android_paddingBottom, dynamicPadding)
        } finally {
            // The array is recycled even when a read throws, and it must not be read after
            // construction.
            attrsTypedArray.recycle()
        }
    }

    fun getStyle() = style

    fun getMarginStart() = marginStart

    fun getMarginEnd() = marginEnd

    fun getMarginTop() = marginTop

    fun getMarginBottom() = marginBottom

    fun getPaddingStart() = paddingStart

    fun getPaddingEnd() = paddingEnd

    fun getPaddingTop() = paddingTop

    fun getPaddingBottom() = paddingBottom

    /**
     * Two instances are equal only when their TypedArray objects compare equal, even if the values
     * they read would match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is PresentationAreaAttributes && attrsTypedArray == other.attrsTypedArray
    }

    override fun hashCode(): Int {
        return attrsTypedArray.hashCode()
    }

    override fun toString(): String {
        return "OttoPresentationAreaComponentAttributes(attrsTypedArray=$attrsTypedArray)"
    }

}
