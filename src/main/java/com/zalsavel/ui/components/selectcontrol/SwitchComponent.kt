/*
 * A switch built on SelectControlView. The constructor sizes the track and lets the indicator wrap
 * its drawable. It then sets the track background, shows the initial indicator and puts a touch
 * listener on the indicator. Four animated drawables cover on and off for two visual sets.
 * toggleIndicatorVisibility picks the set, and updateIndicator picks the on or off drawable by
 * isChecked, starts its animation, and tints it grey while the view is disabled.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import design.R
import ui.selectcontrol.SelectControlView

open class SwitchComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SelectControlView(context, attrs, defStyleAttr) {

    private val offIndicator: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.switchOff)

    private val onIndicator: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.switchOn)

    private val offDisabledIndicator: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.switchOffDisabled)

    private val onDisabledIndicator: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(context, R.drawable.switchOnDisabled)

    init {

        // The track size is reused from other dimensions: width from heightDefault and height from
        // paddingVertical. toInt drops any fraction of a pixel. The base class must already have
        // given the child layout params.
        selectControlBackground.layoutParams.also { layoutParams ->
            layoutParams.width = resources.getDimension(R.dimen.heightDefault).toInt()
            layoutParams.height = resources.getDimension(R.dimen.paddingVertical).toInt()
        }

        selectControlIndicator.layoutParams.also { layoutParams ->
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        selectControlBackground.background = ContextCompat.getDrawable(context, R.drawable.switchBackground)
        // Until toggleIndicatorVisibility receives true, the disabled-looking set is shown.
        updateIndicatorForState()
        setOnTouchToggleListener(selectControlIndicator)
    }

    private fun setOnTouchToggleListener(indicator: CheckableImageView) {
        indicator.apply {
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    // Asking the parent not to intercept keeps a scrolling container from taking
                    // over the gesture that started on the indicator.
                    indicator.parent.requestDisallowInterceptTouchEvent(true)
                    // Only ACTION_UP counts as a tap. It performs a click on the whole component
                    // if that is enabled and clickable. Every other event goes to the inherited
                    // onTouchEvent.
                    if (event.action == MotionEvent.ACTION_UP) {
                        if (this@SwitchComponent.isEnabled && this@SwitchComponent.isClickable) {
                            this@SwitchComponent.performClick()
                        } else {
                            return super@SwitchComponent.onTouchEvent(event)
                        }
                        return true
                    } else {
                        return super@SwitchComponent.onTouchEvent(event)
                    }
                }
            })
        }
    }

    final override fun toggleIndicatorVisibility(checked: Boolean) {
        // true selects the normal on and off pair, and false selects the disabled-looking pair.
        if (checked) {
            updateIndicator(offIndicator, onIndicator)
        } else {
            updateIndicator(offDisabledIndicator, onDisabledIndicator)
        }
    }

    fun setSwitchEnabled(enabled: Boolean) {
        isEnabled = enabled
        // The drawable currently shown is re-tinted without being swapped or restarted.
        setIndicatorDrawableDefaultColorTint(selectControlIndicator.drawable as AnimatedVectorDrawableCompat?)
    }

    private fun updateIndicator(uncheckedDrawable: AnimatedVectorDrawableCompat?,
                                checkedDrawable: AnimatedVectorDrawableCompat?) {
        // Within the chosen pair, the checked state decides which drawable is shown.
        if (!isChecked) {
            selectControlIndicator.setImageDrawable(uncheckedDrawable)
        } else {
            selectControlIndicator.setImageDrawable(checkedDrawable)
        }
        // The cast allows null, which covers a drawable that create could not load. Then nothing
        // is started or tinted.
        val drawable = selectControlIndicator.drawable as AnimatedVectorDrawableCompat?
        if (drawable != null) {
            drawable.start()
        }
        setIndicatorDrawableDefaultColorTint(drawable)
    }

    private fun setIndicatorDrawableDefaultColorTint(indicator: AnimatedVectorDrawableCompat?) {
        // When disabled, a fixed colour replaces the drawable's colours. When enabled, the tint
        // list is cleared so the drawable's own colours show.
        if (!isEnabled) {
            if (indicator != null) indicator.setTint(ContextCompat.getColor(context, R.color.indicatorDisabled))
        } else {
            indicator?.setTintList(null)
        }
    }

    private fun updateIndicatorForState() {
        // This uses the same path as toggleIndicatorVisibility(false): the disabled-looking pair,
        // chosen by the current checked state.
        updateIndicator(offDisabledIndicator, onDisabledIndicator)
    }
}
