/*
 * Shifts spanned text vertically by shiftRatio times the font ascent, which is negative, so
 * positive ratios raise the text when both measuring and drawing.
 */
package gravity

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

public class BaselineShiftSpan(private val shiftRatio: Float) : MetricAffectingSpan() {
    override fun updateMeasureState(paint: TextPaint) {
        paint.baselineShift += (paint.ascent() * shiftRatio).toInt()
    }

    override fun updateDrawState(paint: TextPaint) {
        paint.baselineShift += (paint.ascent() * shiftRatio).toInt()
    }
}
