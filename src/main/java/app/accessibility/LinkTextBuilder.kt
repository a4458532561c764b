/*
 * Turns an HTML string into a Spannable whose anchors become coloured, underlined clickable spans.
 * Each span runs the action registered for its URL through addLink, and anchors with no registered
 * action get a no-op.
 */
package app.accessibility

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.text.HtmlCompat

class LinkTextBuilder(
    private val text: String,
    private val linkColor: Int
) {

    private object NoOpAction : () -> Unit {
        override fun invoke() {}
    }

    class LinkSpan(
        private val color: Int,
        private val action: () -> Unit
    ) : ClickableSpan() {

        override fun updateDrawState(paint: TextPaint) {
            paint.isUnderlineText = true
            paint.color = color
        }

        override fun onClick(widget: View) {
            action.invoke()
        }
    }

    private val linkActions = mutableMapOf<String, () -> Unit>()

    /**
     * Adding the same URL again replaces the earlier action; the builder is returned for chaining.
     */
    fun addLink(url: String, action: () -> Unit) = apply { linkActions[url] = action }

    fun buildSpannable(): Spannable {

        val spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val urlSpans = spanned.getSpans(0, spanned.length, URLSpan::class.java)

        return SpannableStringBuilder(spanned).apply {

            // Removes every span the HTML produced, styling included, so only link spans remain.
            // Their positions are read from the original spanned text, which holds the same
            // characters.
            clearSpans()

            for (span in urlSpans) {
                setSpan(LinkSpan(linkColor, linkActions[span.url] ?: NoOpAction), spanned.getSpanStart(span), spanned.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        }
    }
}
