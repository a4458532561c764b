/*
 * Draws one pager indicator dot as the only child of a horizontal, centred layout and animates it
 * between DotState values. The constructor reads colours, the delay and six animators from
 * resources, then setup adds the dot and applies the first state. After that, setState is the
 * single entry point: it stops all running animators, picks a transition from the old and new
 * state, and records the new state. The colour setters only change fields that later background
 * swaps read.
 */
package app.widget.pager

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import app.animation.DotInterpolator
import app.res.AnimatorRes
import app.res.ColorRes
import app.res.DimenRes
import app.res.IntegerRes
import app.view.cancelAnim
import app.view.startAnim
import app.view.startImmediateAnim

class OttoPagerIndicator2 : LinearLayoutCompat {

    private var unselectedDotDiameterPx = resources.getDimensionPixelSize(DimenRes.unselectedDotDiameter)
    private var selectedDotColor = 0
    private var unselectedDotColor = 0
    /**
     * Applied as startDelay to the delayed transitions into EDGE, out of EDGE and from HIDDEN to
     * NORMAL or EDGE.
     */
    private val animationDelay = resources.getInteger(IntegerRes.animationDelay).toLong()
    /**
     * setState reads this as the old state and overwrites it last, so assigning it directly
     * changes which transition the next setState plays.
     */
    var dotStates: DotState

    /**
     * Each pair comes from one resource, first with an accelerate-decelerate interpolator and then
     * with DotInterpolator: slide and reverse slide, select and deselect, edge and edge exit.
     */
    private val slideOutAnimator: Animator
    private val reverseSlideOutAnimator: Animator
    private val selectAnimator: Animator
    private val deselectAnimator: Animator
    private val edgeAnimator: Animator
    private val edgeExitAnimator: Animator

    /**
     * The diameter and delay property initializers run before this body; setup must come last
     * because it needs the colours and animators.
     */
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {
        dotStates = DotState.NORMAL
        selectedDotColor = ResourcesCompat.getColor(resources, ColorRes.selectedDot, context.theme)
        unselectedDotColor = ResourcesCompat.getColor(resources, ColorRes.unselectedDot, context.theme)
        slideOutAnimator = loadAnimator(AnimatorRes.slide)
        reverseSlideOutAnimator = loadCustomAnimator(AnimatorRes.slide)
        selectAnimator = loadAnimator(AnimatorRes.select)
        deselectAnimator = loadCustomAnimator(AnimatorRes.select)
        edgeAnimator = loadAnimator(AnimatorRes.edge)
        edgeExitAnimator = loadCustomAnimator(AnimatorRes.edge)
        setup()
    }

    /**
     * A fresh oval in the current selected colour is built on every call, so colour setters take
     * effect at the next selection.
     */
    private fun selectDot() {
        dotView.background = createDotBackground(true)
        selectAnimator.startAnim(dotView)
    }

    private fun deselectDot() {
        dotView.background = createDotBackground(false)
        deselectAnimator.startAnim(dotView)
    }

    /**
     * Runs first in setState because each animator is one reused instance shared by every
     * transition on the same dot.
     */
    private fun cancelAnimations() {
        deselectAnimator.cancelAnim()
        selectAnimator.cancelAnim()
        edgeAnimator.cancelAnim()
        edgeExitAnimator.cancelAnim()
        slideOutAnimator.cancelAnim()
        reverseSlideOutAnimator.cancelAnim()
    }

    private fun loadAnimator(animatorResId: Int): Animator {
        val animator = AnimatorInflater.loadAnimator(context, animatorResId)
        animator.interpolator = AccelerateDecelerateInterpolator()
        return animator
    }

    private fun loadCustomAnimator(animatorResId: Int): Animator {
        val animator = AnimatorInflater.loadAnimator(context, animatorResId)
        animator.interpolator = DotInterpolator()
        return animator
    }

    private fun createDotBackground(selected: Boolean): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        if (selected) drawable.setColor(selectedDotColor) else drawable.setColor(unselectedDotColor)
        return drawable
    }

    /**
     * dotView is child 0, which exists only after addView here. The closing setState has old and
     * new state both NORMAL, so it just applies the unselected background via deselectDot.
     */
    private fun setup() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val view = View(context)
        view.layoutParams = LayoutParams(unselectedDotDiameterPx, unselectedDotDiameterPx)
        view.background = createDotBackground(false)
        addView(view)
        setState(dotStates)
    }

    /**
     * The branch is picked by old state, then new state; for example, EDGE to NORMAL plays
     * edgeExitAnimator after animationDelay. EDGE to EDGE and HIDDEN to HIDDEN play nothing but
     * still cancel animations and store the state.
     */
    fun setState(newState: DotState) {
        cancelAnimations()
        when (dotStates) {
            DotState.NORMAL -> when (newState) {
                DotState.NORMAL -> deselectDot()
                DotState.SELECTED -> selectDot()
                DotState.EDGE -> {
                    edgeAnimator.startDelay = animationDelay
                    edgeAnimator.startAnim(dotView)
                }
                DotState.HIDDEN -> reverseSlideOutAnimator.startAnim(dotView)
            }
            // Every target, SELECTED included, first gets the unselected background and the
            // deselect animation; for EDGE that animation is cancelled at once and the edge
            // animator runs instead.
            DotState.SELECTED -> {
                deselectDot()
                if (newState == DotState.EDGE) {
                    deselectAnimator.cancelAnim()
                    edgeAnimator.startImmediateAnim(dotView)
                }
            }
            DotState.EDGE -> when (newState) {
                DotState.NORMAL -> {
                    edgeExitAnimator.startDelay = animationDelay
                    edgeExitAnimator.startAnim(dotView)
                }
                DotState.SELECTED -> selectDot()
                DotState.HIDDEN -> reverseSlideOutAnimator.startAnim(dotView)
                else -> {}
            }
            DotState.HIDDEN -> when (newState) {
                DotState.NORMAL -> {
                    edgeExitAnimator.startImmediateAnim(dotView)
                    slideOutAnimator.startDelay = animationDelay
                    slideOutAnimator.startAnim(dotView)
                }
                DotState.SELECTED -> {
                    slideOutAnimator.startImmediateAnim(dotView)
                    selectDot()
                }
                DotState.EDGE -> {
                    edgeAnimator.startDelay = animationDelay
                    edgeAnimator.startImmediateAnim(dotView)
                    slideOutAnimator.startDelay = animationDelay
                    slideOutAnimator.startAnim(dotView)
                }
                else -> {}
            }
        }
        dotStates = newState
    }

    private val dotView: View get() = getChildAt(0)

    /**
     * Sizes this layout itself as a square; the dot child keeps the parameters setup gave it.
     */
    fun setSize(size: Int) {
        layoutParams = LayoutParams(size, size)
    }

    fun setSelectedDotColor(selectedDotColor: Int) {
        this.selectedDotColor = selectedDotColor
    }

    fun setUnSelectedDotColor(unselectedDotColor: Int) {
        this.unselectedDotColor = unselectedDotColor
    }

    /**
     * Only setup reads this field, during construction, so a later call leaves the existing dot's
     * size unchanged.
     */
    fun setUnselectedDotDiameterPx(unselectedDotDiameterPx: Int) {
        this.unselectedDotDiameterPx = unselectedDotDiameterPx
    }

}
