package app.animation

import android.animation.TimeInterpolator

/**
 * Maps how far the activation bottom sheet is from expanded (or its content from the top) to an
 * alpha in 0..1, as it comes: the fade follows the sheet one to one.
 */
class FadeInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float): Float = input
}
