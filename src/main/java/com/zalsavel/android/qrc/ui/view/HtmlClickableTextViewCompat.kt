/*
 * Renders a Spannable with ClickableSpans inside a vertical LinearLayout, rebuilding its children
 * on each setSpannableHtml call. Normally one TextView with LinkMovementMethod shows the whole
 * text. Below API 30, when touch exploration is on, the text is instead split into alternating
 * plain and link segments. With two or more links, each segment gets its own TextView, so every
 * link becomes a separate focusable view that activates its span on click. With exactly one link,
 * the whole single TextView triggers it. The stored text appearance is applied to each TextView as
 * it is created.
 */
package com.zalsavel.android.qrc.ui.view

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

class HtmlClickableTextViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Null leaves created TextViews with their default appearance.
     */
    @StyleRes
    private var textAppearance: Int? = null

    init {
        orientation = VERTICAL
    }

    private fun addTextView(spannedText: Spannable) {
        val textView = createTextView()
        textView.text = spannedText
        addView(textView)
    }

    private fun addClickableSegments(spannedText: Spannable) {
        val segments = spannedText.splitSegments()
        val clickable = segments.filterIsInstance<TextSegment.LinkSegment>()

        when {
            // No links: the same single TextView as the normal path.
            clickable.isEmpty() -> addTextView(spannedText)
            clickable.size == 1 -> {
                val textView = createTextView().apply {
                    text = spannedText
                    setOnClickListener {
                        // A click anywhere on the view fires the only link, so a touch-exploration
                        // double-tap reaches it.
                        clickable.single().spanWrapper.span.onClick(it)
                    }
                }
                addView(textView)
            }
            else -> segments.forEach { segment ->
                val textView = createTextView()

                // E.g. "Read terms and privacy." with two links yields plain "Read ", link
                // "terms", plain " and ", link "privacy", plain ".", giving five TextViews.
                when (segment) {
                    is TextSegment.PlainTextSegment -> {
                        textView.text = segment.text
                        // Blank segments, such as the empty text before a link at the very start,
                        // are skipped by accessibility traversal.
                        if(segment.text.isBlank()){
                            textView.importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        }
                    }
                    is TextSegment.LinkSegment -> {
                        textView.setOnClickListener {
                            segment.spanWrapper.span.onClick(it)
                        }

                        textView.text =
                            SpannableStringBuilder(segment.text).apply {
                                // The span is set over the whole segment so the link keeps its
                                // drawn style and stays clickable through the movement method.
                                setSpan(
                                    segment.spanWrapper.span,
                                    0,
                                    segment.text.length,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                                )
                            }
                    }
                }

                addView(textView)
            }
        }
    }

    private fun createTextView(): TextView {
        return TextView(context).apply {
            // Lets taps on ClickableSpans inside a TextView reach their onClick.
            movementMethod = LinkMovementMethod.getInstance()
            textAppearance?.let { TextViewCompat.setTextAppearance(this, it) }
        }
    }

    /**
     * Reports false when no AccessibilityManager is available.
     */
    private fun isTouchExplorationActive(context: Context) =
        ContextCompat.getSystemService(context, AccessibilityManager::class.java)
            ?.let { it.isEnabled && it.isTouchExplorationEnabled }
            ?: false

    sealed class TextSegment {
        class PlainTextSegment(val text: String) :
            TextSegment()

        class LinkSegment(
            val text: String,
            val spanWrapper: ClickableSpanWrapper
        ) : TextSegment()
    }

    private fun Spannable.splitSegments(): List<TextSegment> {
        val segments = mutableListOf<TextSegment>()
        var index = 0

        // index marks the end of the previous link, so each span adds the plain text since then
        // (possibly empty) followed by the link text.
        getSpans(0, length, ClickableSpan::class.java).forEach { it ->
            val start = getSpanStart(it)
            val end = getSpanEnd(it)

            // Plain text before a link is kept whole, line breaks included.
            val plainText = subSequence(index, start).toString()

            segments += TextSegment.PlainTextSegment(plainText)
            segments += TextSegment.LinkSegment(
                subSequence(start, end).toString(),
                ClickableSpanWrapper(it)
            )

            index = end
        }

        // Text after the last link, or the whole text when there are no links; empty if a link
        // ends the text.
        segments += TextSegment.PlainTextSegment(subSequence(index, length).toString())

        return segments
    }

    /**
     * Wraps the span as a CharacterStyle whose drawing delegates to the wrapped span.
     */
    class ClickableSpanWrapper(
        val span: ClickableSpan
    ) : CharacterStyle(),
        UpdateAppearance {

        override fun updateDrawState(tp: TextPaint) =
            span.updateDrawState(tp)
    }

    fun setSpannableHtml(spannable: Spannable) {
        // Clears earlier children so each call replaces the content instead of appending to it.
        removeAllViews()
        // With touch exploration below API 30, each link gets its own clickable view
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isTouchExplorationActive(context)) {
            addClickableSegments(spannable)
        } else {
            addTextView(spannable)
        }
    }

    fun setTextAppearance(@StyleRes resId: Int) {
        // Only affects TextViews created afterwards, so it must be called before setSpannableHtml
        // to take effect.
        textAppearance = resId
    }
}
