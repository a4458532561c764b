/*
 * Draws a rounded background in the colour of the current PresentationStyle, shrunk by an inset,
 * behind a vertical, centred LinearLayout, and pads the content so it sits inside that background.
 * The constructor reads PresentationAreaAttributes, copies its margins into the inset fields and
 * its paddings into the padding fields, then assigns the style. The style setter calls
 * updateInsets, which rebuilds the background and then calls applyResolvedPadding. That method
 * fills any null inset with a density-dependent default and hands the result to setInsets, which
 * sets the view padding to padding plus inset. The inset and padding fields must be filled before
 * the style is assigned, because the setter reads them.
 */
package com.zalsavel.ui.components.presentationarea

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import design.R
import ui.presentation.PresentationAreaAttributes
import ui.presentation.PresentationStyle

class OttoPresentationAreaComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Each assignment rebuilds the background and the padding from the stored padding fields, so
     * the new colour shows right away.
     */
    var presentationAreaStyle: PresentationStyle = PresentationStyle.DEFAULT
        set(value) {
            field = value
            updateInsets(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

    private lateinit var componentAttributes: PresentationAreaAttributes

    /**
     * A null inset means the default from applyResolvedPadding is used. Once setInsets runs, all
     * four are non-null, so later rebuilds keep the same values.
     */
    private var insetLeft: Int? = 0
    private var insetTop: Int? = 0
    private var insetRight: Int? = 0
    private var insetBottom: Int? = 0

    /**
     * These hold the base padding, which is also how far the background shape is inset. They are
     * set by the attributes and by updateInsets.
     */
    private var paddingLeft: Int = 0
    private var paddingTop: Int = 0
    private var paddingRight: Int = 0
    private var paddingBottom: Int = 0

    init {
        readAttributes(attrs)
        // applyComponentAttributes ends by assigning the style, which builds the background, so
        // the attributes must be read first.
        applyComponentAttributes()
    }

    /**
     * Example: paddingLeft 8, insetLeft null and a default horizontal padding of 16 give insetLeft
     * 16 and a view left padding of 24.
     */
    private fun applyResolvedPadding() {
        var horizontalPadding = resources.getDimensionPixelSize(R.dimen.paddingDefault)
        // Only the exact LOW, MEDIUM and HIGH constants take the first branch. Any other
        // densityDpi, including values between buckets, uses the horizontal and vertical
        // dimensions.
        val verticalPadding = when (resources.displayMetrics.densityDpi) {

            // Low, medium and high densities keep the default spacing.
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_LOW -> {
                if (useLargeLayout()) {
                    resources.getDimensionPixelSize(R.dimen.paddingVerticalLargeLowDensity)
                } else horizontalPadding
            }
            else -> {
                // On these densities the horizontal default is replaced as well, so both axes
                // change, not just the vertical one.
                horizontalPadding = resources.getDimensionPixelSize(R.dimen.paddingHorizontal)
                var vPadding = resources.getDimensionPixelSize(R.dimen.paddingVertical)
                if (useLargeLayout()) {
                    vPadding = resources.getDimensionPixelSize(R.dimen.paddingVerticalLarge)
                }
                vPadding
            }
        }

        val resolvedLeftPadding = insetLeft ?: horizontalPadding
        val resolvedTopPadding = insetTop ?: verticalPadding
        val resolvedRightPadding = insetRight ?: horizontalPadding
        val resolvedBottomPadding = insetBottom ?: verticalPadding
        setInsets(resolvedLeftPadding, resolvedTopPadding, resolvedRightPadding, resolvedBottomPadding)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoPresentationAreaComponent)
        componentAttributes = PresentationAreaAttributes(typedArray)
    }

    private fun applyComponentAttributes() {
        insetLeft = componentAttributes.getMarginStart()
        insetTop = componentAttributes.getMarginTop()
        insetRight = componentAttributes.getMarginEnd()
        insetBottom = componentAttributes.getMarginBottom()

        paddingLeft = componentAttributes.getPaddingStart()
        paddingTop = componentAttributes.getPaddingTop()
        paddingRight = componentAttributes.getPaddingEnd()
        paddingBottom = componentAttributes.getPaddingBottom()

        presentationAreaStyle = componentAttributes.getStyle()

        applyLayout()
    }

    private fun applyBackground(left: Int, top: Int, right: Int, bottom: Int) {
        // The same radius is used on every corner.
        val radius = resources.getDimensionPixelSize(R.dimen.cornerRadius)

        val shapeDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // There are eight values, an x and y radius for each of the four corners, as
            // setCornerRadii expects.
            val cornerRadii = floatArrayOf(
                    radius.toFloat(), radius.toFloat(),
                    radius.toFloat(), radius.toFloat(),
                    radius.toFloat(), radius.toFloat(),
                    radius.toFloat(), radius.toFloat())
            setCornerRadii(cornerRadii)
            // The colour comes from the style's labelRes and is resolved against the current
            // theme.
            setColor((ResourcesCompat.getColor(resources, presentationAreaStyle.labelRes, context.theme)))
        }

        // The shape is drawn inside the view bounds, moved in by the padding values on each side.
        // The strips it leaves are not painted.
        val insetDrawable = InsetDrawable(shapeDrawable, left, top, right, bottom)

        background = insetDrawable
    }

    private fun applyLayout() {
        orientation = LinearLayoutCompat.VERTICAL
        gravity = Gravity.CENTER
    }

    fun setInsets(left: Int, top: Int, right: Int, bottom: Int) {
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom

        // The stored padding and the new inset are added on each side, so content sits inside the
        // inset background.
        setPadding(paddingLeft + left, paddingTop + top, paddingRight + right, paddingBottom + bottom)
    }

    /**
     * The arguments become the new base padding and the background inset. Insets that are still
     * null get density defaults after that.
     */
    fun updateInsets(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom

        applyBackground(left, top, right, bottom)

        applyResolvedPadding()
    }

    private fun useLargeLayout() = resources.getBoolean(R.bool.largeLayout)
}
