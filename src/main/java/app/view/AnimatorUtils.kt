/*
 * Animator helpers. startImmediateAnim calls end() right after start(), so the target jumps
 * straight to its final values.
 */
package app.view

import android.animation.Animator
import android.view.View

fun Animator.cancelAnim() {
    if (isRunning) {
        end()
    }
    cancel()
}

fun Animator.startAnim(view: View?) {
    setTarget(view)
    start()
}

fun Animator.startImmediateAnim(view: View?) {
    setTarget(view)
    start()
    end()
}
