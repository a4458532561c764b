/*
 * Drives SignatureView with synthetic MotionEvents on a view laid out at 400 by 200. Native
 * graphics mode lets drawing into a real Bitmap produce pixels that can be counted. stroke turns a
 * list of points into DOWN, MOVE and UP events spaced 16ms apart. The tests read signature.tiers,
 * where each point is a triple of x, y and time, along with the isEmpty values reported to the
 * content listener.
 */
package com.zalsavel.payments.android.models.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignatureViewTest {
    /**
     * Gives the view its 400 by 200 bounds before any touch or draw.
     */
    private val view = SignatureView(RuntimeEnvironment.getApplication()).apply {
        measure(400, 200); layout(0, 0, 400, 200)
    }
    private val reports = mutableListOf<Boolean>()

    private fun touch(action: Int, x: Float, y: Float, time: Long) {
        // The down time is 0 and the event time is the given one; each event is recycled once the
        // view has handled it.
        val event = MotionEvent.obtain(0L, time, action, x, y, 0)
        view.onTouchEvent(event)
        event.recycle()
    }

    private fun stroke(vararg points: Pair<Int, Int>, start: Long = 0L) {
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Point i is stamped start + 16·i, so six points carry the times 0, 16, 32, 48, 64 and
            // 80 seen in the tiers.
            touch(action, x.toFloat(), y.toFloat(), start + 16L * i)
        }
    }

    @Test
    fun strokeGivesItsPointsAndInkOnTheBitmap() {
        view.setOnContentChangedListener { isEmpty: Boolean -> reports.add(isEmpty) }
        stroke(10 to 10, 40 to 12, 70 to 30, 100 to 50, 130 to 60, 160 to 60)

        val tiers = view.signature.tiers
        assertEquals(1, tiers.size)
        assertEquals(listOf(10, 40, 70, 100, 130, 160), tiers[0].map { it.first })
        assertEquals(listOf(0L, 16L, 32L, 48L, 64L, 80L), tiers[0].map { it.third })
        // Empty when set, then not empty once the stroke is committed.
        assertEquals(listOf(true, false), reports)

        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Counts pixels that are not fully transparent; more than 50 means the stroke was inked.
        val inked = (0 until 400).sumOf { x -> (0 until 200).count { y -> bitmap.getPixel(x, y) != 0 } }
        assertTrue("no ink drawn", inked > 50)
    }

    @Test
    fun pointsWithinTouchSlopAreDroppedAndATapStaysEmpty() {
        view.setOnContentChangedListener { isEmpty: Boolean -> reports.add(isEmpty) }
        stroke(50 to 50, 52 to 51, 53 to 50)

        // The moves lie within the touch slop of the first point, so one point is kept; no ink is drawn.
        assertEquals(listOf(Triple(50, 50, 0L)), view.signature.tiers.single())
        // One report comes when the listener is set and one after the tap, and both say empty.
        assertEquals(listOf(true, true), reports)
    }

    @Test
    fun clearEmptiesTheSignatureAndReportsEmpty() {
        stroke(10 to 10, 40 to 12, 70 to 30, 100 to 50, 130 to 60)
        val before = view.signature
        // Set after the stroke, so the first report is the current non-empty state, followed by
        // empty on clear.
        view.setOnContentChangedListener { isEmpty: Boolean -> reports.add(isEmpty) }
        view.clear()

        assertEquals(listOf(false, true), reports)
        assertTrue(view.signature.tiers.isEmpty())
        // A signature already read keeps its strokes.
        assertEquals(1, before.tiers.size)
    }
}
