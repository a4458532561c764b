package app.animation

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Plays a pager dot animator backwards (accelerate-decelerate from the end value back to the
 * start), so one animator resource serves both directions.
 */
class DotInterpolator : TimeInterpolator {
    private val forward = AccelerateDecelerateInterpolator()

    override fun getInterpolation(input: Float): Float = 1f - forward.getInterpolation(input)
}
