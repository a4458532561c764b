/*
 * Image view that shows a vector illustration whose colours come from a theme style. During
 * construction it reads the illustration type and card colour from XML into IllustrationAttrs,
 * then applies them through setIllustration. Callers can also call setIllustration later to swap
 * either value.
 */
package com.zalsavel.ui.components.illustration

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.components.AttributeIds
import app.illustration.CardColor
import app.illustration.IllustrationAttrs
import app.illustration.IllustrationType

class OttoIllustration @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Assigned in readAttributes. init calls readAttributes before applyAttributes, so it is
     * initialised before it is read.
     */
    private lateinit var componentAttributes: IllustrationAttrs

    init {
        readAttributes(attrs)
        applyAttributes()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, AttributeIds.ottoIllustration).let {
            componentAttributes = IllustrationAttrs(it)
        }
    }

    private fun applyAttributes() {
        setIllustration(componentAttributes.type, componentAttributes.color)
    }

    fun setIllustration(image: IllustrationType, style: CardColor) {
        // Wraps the view's context in the colour style, so theme attributes referenced by the
        // vector drawable resolve to that style's values.
        val themed = ContextThemeWrapper(context, style.colorRes)

        setImageDrawable(VectorDrawableCompat.create(context.resources, image.resId, themed.theme))
    }
}
