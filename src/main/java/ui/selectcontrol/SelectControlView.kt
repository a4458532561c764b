/*
 * A checkable row that inflates the select_control layout into itself. It reads its label,
 * enabled, clickable, checked and error flags from styled attributes and shows the indicator only
 * while checked. After init, each checked change goes through setCheckedAction, which tells
 * listeners, updates the indicator and refreshes drawable state. onCreateDrawableState then adds
 * state_error and state_checked for the background drawables. Child views are found by id on each
 * access, so the layout must be inflated before any of them is read.
 */
package ui.selectcontrol

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.view.setAccessibleTouchTarget
import app.view.setVisibilityVisibleOrGone
import com.zalsavel.ui.AttributeIds
import com.zalsavel.ui.R
import com.zalsavel.ui.components.selectcontrol.CheckableImageView

/**
 * Select control component. Supports checked state.
 *
 *
 * ### Static properties
 *
 * Name              | Default value             | Allowed values    | Description
 * ----------------- | ------------------------- | ---------------- | -------------
 * labelText         | {@code null}              | string           | Text label for selectControl, translation
 * enabled           | {@code true}              | boolean          | If {@code false}, select control disables its state
 * clickable         | {@code true}              | boolean          | Determines if component accepts click actions
 * checked           | {@code false}             | boolean          | Initial checked state of the component
 * errorState        | {@code false}             | boolean          | Indicates if select control is in an error state. Component uses custom drawable for this state
 */
open class SelectControlView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr), Checkable {

    /**
     * Obtained in the constructor and recycled at the end of init, so it must not be read after
     * init.
     */
    private val attributes: TypedArray = context.obtainStyledAttributes(attrs, AttributeIds.SelectControlComponent)
    private var checked = false
    private var defaultContentDescription: String? = null
    private var errorState = false
    private var errorContentDescription: String? = null
    private var labelText: String? = null
    /**
     * Listeners are called in the order they were added. A listener added twice is called twice
     * per change.
     */
    private val listeners: MutableList<OnCheckedChangeListener> = mutableListOf()


    /**
     * Not cached; each read calls findViewById.
     */
    val selectControlBackground: RelativeLayout
        get() = findViewById(R.id.select_control_background)

    val selectControlIndicator: CheckableImageView
        get() = findViewById(R.id.select_control_indicator)

    val selectControlLabel: AppCompatTextView
        get() = findViewById(R.id.select_control_label)

    fun getLabelText(): CharSequence = selectControlLabel.text

    init {
        // Must run first: readAttributes shows or hides the indicator, and applyLabel sets the
        // label, and both find child views by id.
        inflateLayout(context)
        readAttributes()
        // Recycled before applyLabel, which works from the labelText field rather than from the
        // attributes.
        attributes.recycle()
        applyLabel()
    }

    private fun readAttributes() = with(attributes) {
        labelText = getString(AttributeIds.labelText)
        isEnabled = getBoolean(AttributeIds.enabled, isEnabled)
        errorState = getBoolean(AttributeIds.errorState, errorState)
        // Sets the field directly, skipping setCheckedAction, so no listener is told of the
        // starting value.
        checked = getBoolean(AttributeIds.checked, isChecked)
        isClickable = getBoolean(AttributeIds.clickable, true)
        defaultContentDescription = getString(AttributeIds.defaultContentDescription)
        errorContentDescription = getString(AttributeIds.errorContentDescription)


        // Make sure component is always focusable
        isFocusable = true

        // Called with animate true, so a view declared checked in XML starts its indicator
        // animation when created.
        toggleIndicatorVisibility()
    }

    private fun applyLabel() {
        setLabelText(labelText)
        setAccessibleTouchTarget()
    }

    private fun setCheckedAction(checked: Boolean, animate: Boolean = true) {
        // Setting the same value is a no-op: no listener call, no animation, no state refresh.
        if (this.checked != checked) {
            this.checked = checked
            // Listeners run before the indicator and drawable state update. isChecked already
            // returns the new value, but the visuals are still the old ones.
            listeners.forEach { listener -> listener.onCheckedChanged(this, checked) }
            toggleIndicatorVisibility(animate)
            refreshDrawableState()
        }
    }

    open fun toggleIndicatorVisibility(animate: Boolean = true) {
        if (!checked) {
            selectControlIndicator.visibility = View.GONE
        } else {
            selectControlIndicator.visibility = View.VISIBLE
            // The indicator drawable must be an AnimatedVectorDrawableCompat or null; any other
            // type makes this cast throw.
            val indicatorDrawable: AnimatedVectorDrawableCompat? = selectControlIndicator.drawable as AnimatedVectorDrawableCompat?
            if (animate) indicatorDrawable?.start()
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for two extra slots, one each for the error and checked states merged below.
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        if (errorState) mergeDrawableStates(drawableState, errorStateSet)
        if (isChecked) mergeDrawableStates(drawableState, checkedStateSet)
        return drawableState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent?) {
        super.onInitializeAccessibilityEvent(event)
        event?.isChecked = isChecked
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        info?.isCheckable = true
        info?.isChecked = isChecked
        // Spoken text uses the error description while in error state, then the default description,
        // then the label, then the class name.
        info?.text = (if (errorState) errorContentDescription else null)
                ?: defaultContentDescription ?: labelText ?: accessibilityClassName
    }

    override fun performClick(): Boolean {
        // Toggles before super.performClick, so a click listener already sees the new checked
        // state.
        toggle()
        return super.performClick()
    }

    fun setErrorState(errorState: Boolean) {
        // Only the drawable state and the accessibility text follow this flag; the text switches
        // when node info is next built.
        this.errorState = errorState
        if (errorState) {
            setErrorContentDescription(errorContentDescription)
        } else {
            setDefaultContentDescription(defaultContentDescription)
        }
        refreshDrawableState()
    }

    fun setLabelText(labelText: String?) {
        this.labelText = labelText
        selectControlLabel.text = labelText
        // A null or empty label hides the label view entirely.
        selectControlLabel.setVisibilityVisibleOrGone(!labelText.isNullOrEmpty())
    }

    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.select_control, this)
    }

    /**
     * Uses the runtime class's simple name, so subclasses report their own name. It is the last
     * fallback for the spoken text.
     */
    override fun getAccessibilityClassName(): String? = javaClass.kotlin.simpleName

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        setCheckedAction(checked)
    }

    fun setCheckedWithoutAnim(checked: Boolean) {
        // Same as setChecked, but the indicator appears without starting its animation.
        setCheckedAction(checked, false)
    }

    fun setDefaultContentDescription(defaultContentDescription: String?) {
        this.defaultContentDescription = defaultContentDescription
    }

    fun setErrorContentDescription(errorContentDescription: String?) {
        this.errorContentDescription = errorContentDescription
    }

    fun addOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        listeners.add(listener)
    }

    /**
     * Goes through setChecked, so a subclass that overrides setChecked also handles clicks and
     * toggles.
     */
    override fun toggle() = setChecked(!checked)

    companion object {

        // Added to the drawable state while errorState is set, so background selectors can style
        // the error case.
        private val errorStateSet = intArrayOf(R.attr.state_error)
        private val checkedStateSet = intArrayOf(android.R.attr.state_checked)

    }

    interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a select control has changed.
         *
         * @param view The select control view whose state has changed.
         * @param isChecked The new checked state of the view
         */
        fun onCheckedChanged(view: View?, isChecked: Boolean)
    }
}
