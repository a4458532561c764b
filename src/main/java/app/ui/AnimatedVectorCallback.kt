package app.ui

import android.graphics.drawable.Drawable
import android.view.View
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

/**
 * Loops an animated drawable shown in a view: each end restarts it on the view's next animation
 * frame. Clearing the drawable's callbacks ends the loop (CardReaderFragment2).
 */
class AnimatedVectorCallback(
    private val view: View,
    private val animatable: Animatable2Compat
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        view.postOnAnimation {
            animatable.start()
        }
    }
}
