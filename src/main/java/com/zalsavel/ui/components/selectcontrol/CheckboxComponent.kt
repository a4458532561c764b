/*
 * A SelectControlView that uses the checkbox background and the animated checkbox indicator.
 */
package com.zalsavel.ui.components.selectcontrol

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import design.R
import ui.selectcontrol.SelectControlView

open class CheckboxComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SelectControlView(context, attrs, defStyleAttr) {

    /**
     * create can return null. In that case the indicator shows no image.
     */
    @SuppressLint("CustomViewStyleable")
    private val indicatorDrawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.checkboxIndicator)

    init {
        selectControlBackground.background = ContextCompat.getDrawable(context, R.drawable.checkboxBackground)
        selectControlIndicator.setImageDrawable(indicatorDrawable)
    }
}
