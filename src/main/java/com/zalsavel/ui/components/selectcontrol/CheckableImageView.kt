/*
 * An image view that implements Checkable: when checked it adds android's state_checked to its
 * drawable state, so state-list drawables and tints can react. It also reports the checked flag to
 * accessibility services. The constructor needs a non-null AttributeSet, so the view is built from
 * XML inflation or with explicit attributes.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView(
    context: Context,
    attrs: AttributeSet
) : AppCompatImageView(context, attrs), Checkable {

    private var checked = false
    
    companion object {
        /**
         * This is the single extra state that is merged in when the view is checked.
         */
        private val checkedState = intArrayOf(
                android.R.attr.state_checked
        )

        fun mergeStates(states: IntArray,
                        additionalStates: IntArray): IntArray {
            return ImageView.mergeDrawableStates(states, additionalStates)
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        // Drawables may need to redraw now.
        invalidate()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {

        // One extra slot is reserved so the checked state can be merged into the array.
        val states: IntArray = super.onCreateDrawableState(extraSpace + 1)

        if (isChecked) {
            // mergeDrawableStates writes into the states array itself, so the returned value is
            // not needed.
            mergeStates(states, checkedState)
        }

        return states
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        // Events carry the checked flag so services can announce the current state.
        event.isChecked = checked
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        info.isChecked = checked
    }

    override fun setChecked(checked: Boolean) {
        // The drawable state is refreshed only when the flag actually changes, which avoids
        // needless redraws.
        if (checked != this.checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun isChecked(): Boolean {
        return this.checked
    }

    override fun toggle() {
        // The toggle goes through the setter, so the drawable state is refreshed as well.
        isChecked = !checked
    }
}
