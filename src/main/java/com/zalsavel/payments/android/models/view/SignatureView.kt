/*
 * Captures a finger-drawn signature in a custom View. Each touch sample goes two ways: addPoint
 * keeps slop-filtered integer points for the current stroke, which ACTION_UP pushes as one list
 * into history, and StrokeDrawer turns moves into speed-weighted cubic Bezier segments painted
 * offscreen. SignatureBitmap owns that offscreen bitmap, sums an approximate ink length, and is
 * blitted by onDraw. Listeners are told whether the ink is still below 5dp whenever history
 * changes size or a listener is set. Public accessors must run on the main thread.
 */
package com.zalsavel.payments.android.models.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import app.payment.TierTable
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The color, signature, clear and listener entry points throw IllegalStateException when called
 * off the main thread, via ensureMainThread.
 */
class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * The isEmpty argument carries the result of isBelowMinimumLength, so a short scribble still
     * reports true.
     */
    fun interface OnContentChangedListener {
        fun onContentChanged(isEmpty: Boolean)
    }

    /** Implementation helper class that owns a List<E> and calls onChange whenever its size changes. */
    private class ObservableList<E>(private val onChange: () -> Unit) {
        private val list = mutableListOf<E>()

        /**
         * The size is compared before and after the add, so onChange runs once for each element
         * that actually lands in the list.
         */
        fun add(element: E) {
            val listSize = list.size
            list.add(element)

            if (listSize != list.size) {
                onChange.invoke()
            }
        }

        /**
         * Clearing an already empty list leaves the size unchanged, so no callback fires.
         */
        fun clear() {
            val listSize = list.size
            list.clear()

            if (listSize != list.size) {
                onChange.invoke()
            }
        }

        /**
         * Returns a copy, so callers cannot change the stored strokes.
         */
        fun snapshot(): List<E> = list.toList()
    }

    private var listener: OnContentChangedListener? = null

    /**
     * Holds one point list per finished stroke. The callback reads inkLength from the bitmap, not
     * the number of strokes.
     */
    private val history = ObservableList<List<Triple<Int, Int, Long>>> {
        listener?.onContentChanged(isBelowMinimumLength())
    }

    /**
     * Points of the stroke in progress, with coordinates truncated to Int plus the event time. It
     * is emptied on ACTION_UP and ACTION_CANCEL.
     */
    private val points = mutableListOf<Triple<Int, Int, Long>>()

    private val bitmapSignature = SignatureBitmap()

    private val strokeDrawer = StrokeDrawer()

    /**
     * Takes the first of colorPrimary and colorAccent whose contrast ratio against white exceeds
     * 1.5, and otherwise uses the fallback. It is resolved when paint is built.
     */
    private val defaultColor: Int by lazy {
        val fallbackColor = 0xFF2265A9.toInt()
        val colorPrimaryColor = resolveThemeColor(android.R.attr.colorPrimary, fallbackColor)
        val colorAccentColor = resolveThemeColor(android.R.attr.colorAccent, fallbackColor)

        when {
            hasEnoughContrast(colorPrimaryColor) -> colorPrimaryColor
            hasEnoughContrast(colorAccentColor) -> colorAccentColor
            else -> fallbackColor
        }
    }

    /**
     * This one Paint serves both stroke drawing and onDraw's bitmap blit. drawPoints overwrites
     * strokeWidth for every point, so 3f is only a starting value.
     */
    private val paint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true

        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3f
    }

    /**
     * Changing the color affects only later segments; pixels already on the bitmap keep their old
     * color.
     */
    var color: Int
        @ColorInt get() {
            ensureMainThread()
            return paint.color
        }
        set(@ColorInt value) {
            ensureMainThread()
            paint.color = value
        }

    /**
     * Wraps a snapshot of the finished strokes only; the stroke in progress in points is not
     * included.
     */
    val signature: TierTable
        get() {
            ensureMainThread()
            return TierTable(history.snapshot())
        }

    /**
     * The scaled slop divided by display density. addPoint compares it directly with distances
     * between raw event coordinates.
     */
    private val touchSlop =
        ViewConfiguration.get(context).scaledTouchSlop / context.resources.displayMetrics.density

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Before layout the width and height are 0; onSizeChanged then allocates the bitmap
        // instead.
        if (0 < width && 0 < height && !bitmapSignature.hasBitmap()) {
            bitmapSignature.resize(width, height)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Only pixels are dropped here. history and inkLength stay as they are, and strokes are
        // not redrawn when a fresh bitmap is made.
        bitmapSignature.release()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas != null && !isInEditMode && bitmapSignature.hasBitmap()) {
            bitmapSignature.draw(canvas, 0f, 0f, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (0 < w && 0 < h) {
            // resize discards the drawn pixels but not history.
            bitmapSignature.resize(w, h)
        }
    }

    /**
     * Returns true for every event while enabled, so the view keeps receiving MOVE and UP for the
     * gesture it accepted on DOWN.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled || event == null) {
            return super.onTouchEvent(event)
        }

        var dirty = false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                addPoint(event.x, event.y, event.eventTime)
                // This sets lastPoint and lastMidpoint but not previousPoint, so the first MOVE
                // only primes StrokeDrawer and drawing starts on the second move sample.
                strokeDrawer.addPoint(event.x, event.y, event.eventTime)

                dirty = true
            }

            MotionEvent.ACTION_MOVE -> {
                // Samples batched into one MOVE are replayed in time order before the current
                // position, so fast strokes keep their intermediate points.
                for (idx in 0 until event.historySize) {
                    val eventX = event.getHistoricalX(idx)
                    val eventY = event.getHistoricalY(idx)
                    val eventTime = event.getHistoricalEventTime(idx)

                    addPoint(eventX, eventY, eventTime)
                    strokeDrawer.drawSegment(eventX, eventY, eventTime, bitmapSignature, paint)
                }

                addPoint(event.x, event.y, event.eventTime)
                strokeDrawer.drawSegment(event.x, event.y, event.eventTime, bitmapSignature, paint)

                dirty = true
            }

            MotionEvent.ACTION_UP -> {
                // The final point is recorded but no segment is drawn to it. Resetting
                // StrokeDrawer stops the next stroke from joining this one.
                addPoint(event.x, event.y, event.eventTime)
                history.add(points.toList())
                points.clear()
                strokeDrawer.reset()

                dirty = true
            }

            MotionEvent.ACTION_CANCEL -> {
                // Drops the unfinished stroke's points, but segments already painted stay on the
                // bitmap and in inkLength.
                points.clear()
                strokeDrawer.reset()

                dirty = true
            }
        }

        if (dirty) {
            invalidate()
        }

        return true
    }

    fun clear() {
        ensureMainThread()

        // The bitmap is cleared before history so that the listener fired by history.clear sees
        // inkLength 0 and reports true.
        bitmapSignature.clear()
        history.clear()
        points.clear()

        invalidate()
    }

    fun setOnContentChangedListener(newListener: OnContentChangedListener?) {
        ensureMainThread()

        // The current state is reported at once, and only when the listener actually changes.
        // Passing null removes the listener without a callback.
        if (listener != newListener) {
            listener = newListener

            newListener?.onContentChanged(isBelowMinimumLength())
        }
    }

    fun setOnContentChangedListener(block: (Boolean) -> Unit) {
        ensureMainThread()

        // Each call wraps the lambda in a new object, so it always replaces the listener and
        // always reports the current state.
        listener = object : OnContentChangedListener {
            override fun onContentChanged(isEmpty: Boolean) {
                block.invoke(isEmpty)
            }
        }

        listener?.onContentChanged(isBelowMinimumLength())
    }

    private fun ensureMainThread() {
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            throw IllegalStateException("Must be called from main thread")
        }
    }

    private fun isBelowMinimumLength(): Boolean {
        // The 5dp threshold becomes pixels for the display; at density 2 it is 10px, compared with
        // the integer sum of segment lengths.
        return bitmapSignature.inkLength < TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            5f,
            resources.displayMetrics
        )
    }

    @ColorInt
    private fun resolveThemeColor(attr: Int, @ColorInt fallbackColor: Int): Int {
        val typedArray = context.obtainStyledAttributes(intArrayOf(attr))
        // The TypedArray is recycled in finally even when getColor throws.
        try {
            return typedArray.getColor(0, fallbackColor)
        } finally {
            typedArray.recycle()
        }
    }

    private fun hasEnoughContrast(@ColorInt color: Int): Boolean {
        // White against white has a ratio of 1.0, so very light theme colors are rejected.
        return 1.5 < ColorUtils.calculateContrast(color, Color.WHITE)
    }

    private fun addPoint(x: Float, y: Float, timestamp: Long) {
        // The first point is always kept. Later points are kept only when farther than touchSlop
        // from the last kept point, not the last event. With touchSlop 8 and a last point of
        // (100,100), an event at (105,104) is about 6.4 away and is dropped.
        val lastPoint = points.lastOrNull()
        val distanceFromLastPoint = lastPoint?.let { (lastX, lastY) ->
            sqrt(((x - lastX).pow(2) + (y - lastY).pow(2)).toDouble())// treat first point as infinitely large distance
        }
        if (distanceFromLastPoint == null || touchSlop < distanceFromLastPoint) {
            val newPoint = Triple(x.toInt(), y.toInt(), timestamp)
            points.add(newPoint)
        }
    }

    /**
     * Width curves keyed by bitmap area; larger canvases get wider, faster-scaled strokes.
     */
    internal enum class StrokeSize(
        private val distanceScale: Float,
        private val maxWidth: Float,
        private val minWidth: Float,
        private val maxArea: Float
    ) {
        Small(0.1f, 4F, 1F, 0f),
        Medium(0.2f, 5F, 2F, 95000F),
        Large(1.3f, 8F, 2F, 250000F),
        Xlarge(2.8f, 11F, 3F, 600000F);

        fun getWidthFor(speed: Float): Float {
            // Zero speed yields the maximum width. Otherwise x = speed / distanceScale and width =
            // 2·sqrt(8/x) − (x/5)^9, clamped to [minWidth, maxWidth]. For Medium at speed 0.4, x =
            // 2 gives about 4.0, which is within [2, 5].
            val calculatedWidth = if (speed == 0f) {
                maxWidth
            } else {
                val x = (speed / distanceScale).toDouble()
                (sqrt(8 * x / x.pow(2)) * 2 - (x / 5f).pow(9.0)).toFloat()
            }

            return max(min(calculatedWidth, maxWidth), minWidth)
        }

        companion object {
            fun select(width: Int, height: Int): StrokeSize {
                val area = width * height
                // Folds in declaration order, ending on the last size whose maxArea is strictly
                // below the area. 300×300 = 90,000 passes only Small's 0 and gives Small;
                // 1080×1920 passes all four and gives Xlarge. A zero area gives Small.
                return values().fold(Small) { bestMatch, size ->
                    if (area > size.maxArea) {
                        size
                    } else {
                        bestMatch
                    }
                }
            }
        }
    }

    /**
     * Holds a Bitmap and offer methods that create drawing methods similar to those found
     * in Canvas. Keeps track of the length of the drawn line.
     */
    internal class SignatureBitmap {

        /**
         * Approximate length of the drawn line
         */
        var inkLength = 0
            private set

        /**
         * Both canvas and bitmap are null before the first resize and after release.
         */
        private var canvas: Canvas? = null

        private var bitmap: Bitmap? = null

        private fun distanceBetween(start: StrokePoint, end: StrokePoint): Int {
            // Coordinates are floored before hypot and the result is truncated, so sub-pixel steps
            // add nothing: (0.2,0) to (0.9,0) counts as 0.
            val x1 = floor(start.x.toDouble())
            val y1 = floor(start.y.toDouble())
            val x2 = floor(end.x.toDouble())
            val y2 = floor(end.y.toDouble())
            val segmentLength: Double =
                hypot(abs(x2 - x1), abs(y2 - y1))
            return segmentLength.toInt()
        }

        fun clear() {
            inkLength = 0
            bitmap?.run {
                eraseBitmap(this)
            }
        }

        fun drawPoints(points: List<StrokePoint>, paint: Paint) {
            // With no canvas nothing is drawn and no ink is counted. Each point is drawn with its
            // radius as stroke width, and the distances between consecutive points are summed; sum
            // forces the sequence.
            canvas?.let { canvas ->
                inkLength += points.asSequence()
                    .onEach { point ->
                        paint.strokeWidth = point.radius
                        canvas.drawPoint(point.x, point.y, paint)
                    }
                    .zipWithNext { start, end -> distanceBetween(start, end) }
                    .sum()
            }
        }

        fun release() {
            bitmap?.recycle()
            canvas = null
            bitmap = null
        }

        fun resize(width: Int, height: Int) {
            // A same-size request only erases. Otherwise a new ARGB_8888 bitmap replaces the old
            // one. inkLength is not reset in either case.
            bitmap?.run {
                if (this.width == width && this.height == height) {
                    if (this.width == width && this.height == height) {
                        eraseBitmap(this)
                    }

                    return
                }
            }

            bitmap?.recycle()
            bitmap = null
            canvas = null

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = bitmap?.let { Canvas(it) } ?: throw IllegalStateException()
        }

        fun hasBitmap(): Boolean = canvas != null && bitmap?.isRecycled == false

        fun draw(canvas: Canvas?, left: Float, top: Float, paint: Paint?) {
            bitmap?.run {
                canvas?.drawBitmap(this, left, top, paint)
            }
        }

        /**
         * Without a bitmap both dimensions are 0, which StrokeSize.select maps to Small.
         */
        fun getBitmapWidth() = bitmap?.width ?: 0

        val bitmapHeight get() = bitmap?.height ?: 0

        /**
         * radius is applied as the Paint stroke width when the point is drawn.
         */
        internal class StrokePoint(val x: Float, val y: Float, val radius: Float)

        private fun eraseBitmap(bitmap: Bitmap) {
            bitmap.eraseColor(Color.TRANSPARENT)
        }
    }

    /**
     * Draws line segments on a SignatureBitmap, based on the information produced by touch events.
     */
    internal class StrokeDrawer {
        /**
         * These form a sliding window: the newest sample, the one before it, and the start point
         * of the next curve.
         */
        private var lastPoint: Point? = null
        private var previousPoint: Point? = null
        private var lastMidpoint: Point? = null

        private var smoothedSpeed = 3f
        private var lastWidth = 3f

        /**
         * A stroke's start point becomes the first curve's starting midpoint.
         */
        fun addPoint(x: Float, y: Float, timestamp: Long) {
            val point = Point(x, y, timestamp)
            lastPoint = point
            lastMidpoint = point
        }

        fun drawSegment(
            x: Float,
            y: Float,
            timestamp: Long,
            output: SignatureBitmap,
            paint: Paint
        ) {
            val currentPoint = Point(x, y, timestamp)
            val previousPoint = previousPoint
            val lastPoint = lastPoint
            val lastMidpoint = lastMidpoint

            if (previousPoint != null && lastPoint != null && lastMidpoint != null) {

                val curve =
                    BezierCurve(currentPoint, lastPoint, previousPoint, System.currentTimeMillis())

                // A negative result (equal timestamps) is replaced by the previous smoothed speed,
                // then blended 50/50. With a previous speed of 3 and a raw speed of 1, the result
                // is 2.
                val speed = currentPoint.speedTo(previousPoint).let {
                    if (it < 0f) {
                        smoothedSpeed.toDouble()
                    } else {
                        it.toDouble()
                    }
                }.let { speed ->
                    speed * 0.5 + smoothedSpeed * 0.5
                }.toFloat()

                val size = StrokeSize.select(
                    width = output.getBitmapWidth(),
                    height = output.bitmapHeight,
                )

                val width = size.getWidthFor(speed)
                // The width change is spread along the curve by t³, so most of it lands near the
                // segment's end.
                val distance = width - lastWidth

                val stepSize = 20
                // At curve.speed 0.3, max(1, 0.6) × 20 gives 20 steps, so 21 points are drawn.
                // Equal event timestamps give a speed of -1, hence 40 steps.
                val steps = max(1f, abs(2 * curve.speed)) * stepSize

                val p0x = lastMidpoint.x
                val p1x = curve.controlA.x
                val p2x = curve.controlB.x
                val p3x = curve.midpoint.x

                val p0y = lastMidpoint.y
                val p1y = curve.controlA.y
                val p2y = curve.controlB.y
                val p3y = curve.midpoint.y

                var pointX = 0f
                var pointY = 0f

                // A cubic Bezier from the previous midpoint, through controlA and controlB, to the
                // new midpoint.
                output.drawPoints(
                    paint = paint,
                    points = (0..steps.toInt()).asSequence().map { step ->
                        val t = step.toFloat() / steps
                        val tt = t * t
                        val ttt = tt * t
                        val u = 1 - t
                        val uu = u * u
                        val uuu = uu * u

                        pointX = uuu * p0x
                        pointX += 3 * uu * t * p1x
                        pointX += 3 * u * tt * p2x
                        pointX += ttt * p3x

                        pointY = uuu * p0y
                        pointY += 3 * uu * t * p1y
                        pointY += 3 * u * tt * p2y
                        pointY += ttt * p3y

                        SignatureBitmap.StrokePoint(pointX, pointY, lastWidth + ttt * distance)
                    }.toList()
                )

                // State advances only after a segment is drawn, so the next curve starts where
                // this one ended.
                lastWidth = width
                smoothedSpeed = speed
                this.lastMidpoint = curve.midpoint
            }

            // The window shifts even when nothing was drawn, which is how the first MOVE primes
            // previousPoint.
            this.previousPoint = lastPoint
            this.lastPoint = currentPoint
        }

        fun reset() {
            previousPoint = null
            lastPoint = null
            lastMidpoint = null
            // Restores the same starting speed and width that the fields begin with.
            smoothedSpeed = 3f
            lastWidth = 3f
        }
    }

    data class Point(val x: Float, val y: Float, val timestamp: Long) {
        private fun distanceTo(other: Point): Float {
            return sqrt((x - other.x).pow(2) + (y - other.y).pow(2))
        }

        /**
         * Two thirds of this point plus one third of other: this (0,0) and other (3,6) give (1,2).
         */
        fun controlPointAfter(other: Point, timestamp: Long): Point {
            val x = 2.0f / 3
            val oneMinusX = 1.0f / 3
            return Point(x * this.x + oneMinusX * other.x, x * y + oneMinusX * other.y, timestamp)
        }

        fun midpointWith(other: Point, timestamp: Long): Point {
            return Point((x + other.x) / 2, (y + other.y) / 2, timestamp)
        }

        /**
         * One third of this point plus two thirds of other: the same pair gives (2,4).
         */
        fun controlPointBefore(other: Point, timestamp: Long): Point {
            val x = 1.0f / 3
            val oneMinusX = 2.0f / 3
            return Point(x * this.x + oneMinusX * other.x, x * y + oneMinusX * other.y, timestamp)
        }

        /** Distance per time unit to [other], or -1 if the timestamps are equal */
        fun speedTo(other: Point): Float {
            // deltaT is in the caller's time unit (event milliseconds here). A negative deltaT
            // yields a negative speed, which drawSegment handles like -1.
            val deltaT = timestamp - other.timestamp
            return if (0L == deltaT) -1f else (distanceTo(other) / deltaT)
        }
    }

    /**
     * Derives the segment's control points from the last three samples. With bnMinus2 (0,0),
     * bnMinus1 (3,0) and bn (6,3): controlA is (2,0), controlB is (1,0), the opposite control
     * point is (4,1), and midpoint is (2.5,0.5).
     */
    data class BezierCurve(
        val bn: Point,
        val bnMinus1: Point,
        val bnMinus2: Point,
        val timestamp: Long
    ) {
        val controlA = bnMinus1.controlPointAfter(bnMinus2, timestamp)
        val controlB = bnMinus1.controlPointBefore(bnMinus2, timestamp)
        val midpoint = {
            val controlBWithOtherEdgeOfLine = bnMinus1.controlPointAfter(bn, timestamp)
            controlB.midpointWith(controlBWithOtherEdgeOfLine, timestamp)
        }()
        val speed = bn.speedTo(bnMinus1)
    }
}
