/*
 * A SelectControlView that uses the radio button background and the animated radio indicator.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import design.R
import ui.selectcontrol.SelectControlView

open class RadiobuttonComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SelectControlView(context, attrs, defStyleAttr) {

    /**
     * create can return null, in which case the indicator is cleared.
     */
    private val indicatorDrawable: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(context, R.drawable.radiobuttonIndicator)

    init {
        selectControlBackground.background = ContextCompat.getDrawable(context, R.drawable.radiobuttonBackground)
        selectControlIndicator.setImageDrawable(indicatorDrawable)
    }
}
