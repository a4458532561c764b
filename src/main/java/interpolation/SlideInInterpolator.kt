package interpolation

import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/** Slides in fast and settles slowly, as a list coming up from below does. */
class SlideInInterpolator : Interpolator {
    private val decelerate = DecelerateInterpolator(2f)

    override fun getInterpolation(input: Float): Float = decelerate.getInterpolation(input)
}
