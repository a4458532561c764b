package support

import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Plays an animated-vector icon once in an image view (IconAnimationFragment).
 */
class IconAnimator(private val view: ImageView, private val drawableRes: Int) {
    private var drawable: AnimatedVectorDrawableCompat? = null

    fun start() {
        val drawable = AnimatedVectorDrawableCompat.create(view.context, drawableRes)
        this.drawable = drawable
        if (drawable == null) {
            view.setImageResource(drawableRes)
            return
        }
        view.setImageDrawable(drawable)
        drawable.start()
    }

    /** Stops the icon that the last start() plays (ReaderScanFragment, when its view goes). */
    fun stop() {
        drawable?.stop()
    }
}
