package support

import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Plays an animated-vector icon once in an image view (IconAnimationFragment).
 */
class IconAnimator(private val view: ImageView, private val drawableRes: Int) {

    fun start() {
        val drawable = AnimatedVectorDrawableCompat.create(view.context, drawableRes)
        if (drawable == null) {
            view.setImageResource(drawableRes)
            return
        }
        view.setImageDrawable(drawable)
        drawable.start()
    }
}
