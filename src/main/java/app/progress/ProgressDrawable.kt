/*
 * Draws a 90-degree arc whose start angle a ValueAnimator sweeps from 0 to 360 once a second,
 * forever and at constant speed. Each frame stores the new angle and invalidates, and draw then
 * reads it. start and stop drive the animator through Animatable.
 */
package app.progress

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * The spinning arc the payment progress screen shows while it waits: a quarter circle of [setColor]
 * turning once a second inside a square of [setSize] pixels.
 */
class ProgressDrawable(context: Context) : Drawable(), Animatable {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // Four density-independent pixels, e.g. 8 px on a density-2 screen.
        strokeWidth = 4 * context.resources.displayMetrics.density
    }
    private var size = 0
    private var angle = 0f
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { angle = it.animatedValue as Float; invalidateSelf() }
    }

    fun setSize(size: Float) {
        this.size = size.toInt()
        setBounds(0, 0, this.size, this.size)
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun draw(canvas: Canvas) {
        // A stroke is centred on its path, so insetting by half the stroke width keeps the whole
        // stroke inside the bounds.
        val inset = paint.strokeWidth / 2
        val box = RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
        // Subtracting 90 puts angle 0 at twelve o'clock; the arc then spans a quarter turn
        // clockwise.
        canvas.drawArc(box, angle - 90f, 90f, false, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun start() = animator.start()

    /**
     * cancel leaves angle where it stopped, so a stopped arc stays drawn in its last position.
     */
    override fun stop() = animator.cancel()

    override fun isRunning() = animator.isRunning
}
