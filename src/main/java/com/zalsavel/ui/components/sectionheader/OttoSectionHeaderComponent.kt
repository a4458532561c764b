/*
 * Styles a text view as a section header. The constructor reads the SectionSize from
 * SectionHeaderAttributes, and the setter applies the matching minimum height and text appearance.
 * It then sets horizontal padding, a header text colour and vertical centring, and marks the view
 * as an accessibility heading.
 */
package com.zalsavel.ui.components.sectionheader

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import design.R
import ui.sectionheader.SectionHeaderAttributes
import ui.sectionheader.SectionSize

class OttoSectionHeaderComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private lateinit var componentAttributes: SectionHeaderAttributes

    var sectionHeaderType: SectionSize = SectionSize.DEFAULT
        set(value) {
            // Both sizes set a minimum height and a text appearance. Assigning the same size again
            // applies them again.
            when (value) {
                SectionSize.DEFAULT -> {
                    minimumHeight = resources.getDimensionPixelSize(R.dimen.heightDefault)
                    TextViewCompat.setTextAppearance(this, R.style.LargeSectionHeader)
                }
                SectionSize.SMALL -> {
                    minimumHeight = resources.getDimensionPixelSize(R.dimen.heightSmall)
                    TextViewCompat.setTextAppearance(this, R.style.SmallSectionHeader)
                }
            }
            field = value
        }

    init {
        readAttributes(attrs)
        applyComponentAttributes()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoSectionHeaderComponent)
        componentAttributes = SectionHeaderAttributes(typedArray)
    }

    private fun applyComponentAttributes() {
        // The size is applied before applyBaseStyle, so the text colour set there overrides any
        // colour that the text appearance sets.
        sectionHeaderType = componentAttributes.size
        applyBaseStyle()
        applyAccessibilityHeading()
    }

    private fun applyAccessibilityHeading() {
        // API 28 and above have the isAccessibilityHeading property. Older versions go through the
        // ViewCompat equivalent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isAccessibilityHeading = true
        } else {
            ViewCompat.setAccessibilityHeading(this, true)
        }
    }

    private fun applyBaseStyle() {
        val slotPadding = resources.getDimensionPixelSize(R.dimen.paddingDefault)
        // There is horizontal padding only. Vertical space comes from the minimum height and
        // CENTER_VERTICAL.
        setPadding(slotPadding, 0, slotPadding, 0)
        setTextColor(ResourcesCompat.getColor(resources, R.color.sectionHeaderText, context.theme))
        gravity = Gravity.CENTER_VERTICAL
    }
}
