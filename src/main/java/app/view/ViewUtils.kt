package app.view

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.TouchDelegate
import android.view.View
import android.widget.TextView

/**
 * Remove the ability to long click or to select text within the TextView.
 * This means copying and pasting will be disabled.
 */
fun TextView.disableCopyPaste() {
    // Disable support for long click copying.
    setLongClickable(false)

    // Disable support for text selection.
    setTextIsSelectable(false)

    // Suppress the text selection action mode.
    setCustomSelectionActionModeCallback(object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }

        // Returning false stops the selection action mode from starting.
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {}

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }
    })
}

/**
 * Convert dp to px.
 * Formula: dp = px / (DPI / DEFAULT_DENSITY).
 */
fun Context.dpToPx(dp: Int): Float {
    // The result can be fractional, e.g. 3dp at density 1.5 gives 4.5f.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                     dp.toFloat(),
                                     this@dpToPx.resources.displayMetrics)
}

fun TextView.enableCopyPaste() {
    // Enable support for long click copying.
    setLongClickable(true)

    // Enable support for text selection.
    setTextIsSelectable(true)

    // Allow default floating action mode with no custom actions.
    setCustomSelectionActionModeCallback(null)
}

fun View.setSelectableItemBackground() {
    val typedValue = TypedValue()
    // Resolving references makes resourceId name the drawable; if the attribute is absent,
    // resourceId stays 0 and the background is cleared.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
    setBackgroundResource(typedValue.resourceId)
}

/**
 * Determines if the given view has acceptable touch target size of 48dp x 48dp.
 * If not, it extends the touch target through the [View.setTouchDelegate] of the parent node.
 */
fun View.setAccessibleTouchTarget() {
    // Posting defers the work until after layout, so getHitRect returns laid-out bounds rather
    // than an empty rect.
    post(object : Runnable {
        override fun run() {
            val targetSizeDp = 48
            val rect = Rect();
            // The hit rect is in parent coordinates, which is what a TouchDelegate set on the
            // parent expects.
            this@setAccessibleTouchTarget.getHitRect(rect);
            val targetSizePx = context.dpToPx(targetSizeDp)

            // Calculate if top and bottom edges meet minimum touch target size.
            val bottomEdgePx = rect.bottom
            val topEdgePx = rect.top
            val distHeightPx = (bottomEdgePx - topEdgePx).toFloat()
            if (targetSizePx > distHeightPx) {
                // Add extra offset in case Float to Int conversion results in precision loss.
                val heightOffsetPx = (targetSizePx - distHeightPx).div(2F).toInt()+1

                // Increase top and bottomEdge edges to meet target size.
                rect.top = topEdgePx-heightOffsetPx
                rect.bottom = bottomEdgePx+heightOffsetPx
            }

            // Calculate if left and right edges meet minimum touch target size.
            val rightEdgePx = rect.right
            val leftEdgePx = rect.left
            val distWidthPx = (rightEdgePx - leftEdgePx).toFloat()
            if (targetSizePx > distWidthPx) {
                // Add extra offset in case Float to Int conversion results in precision loss.
                val widthOffsetPx = (targetSizePx - distWidthPx).div(2F).toInt()+1

                // Increase left and right edges to meet target size.
                rect.left = leftEdgePx-widthOffsetPx
                rect.right = rightEdgePx+widthOffsetPx
            }

            // Attach a touch delegate so that an accessible touch
            // target can be applied.
            (parent as? View?)?.touchDelegate = TouchDelegate(rect, this@setAccessibleTouchTarget)
        }
    })
}

/**
 * Determine if visible or gone based on a boolean.
 */
fun View.setVisibilityVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
