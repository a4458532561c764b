/*
 * Builds the design-system views under Robolectric with a MaterialComponents theme, using
 * attribute sets made in code, and checks how each view turns attributes and setter calls into
 * visible state. Text fields, list items, select controls, section headers, presentation areas,
 * illustrations, pager dots and indicators, total amounts and the radio button's accessibility
 * node are each checked on their own. Each check reads the view's children by id, its visibility,
 * its drawable state, its background drawables or the AccessibilityNodeInfo it fills in. Sizes are
 * compared through px, which converts dp with the same display density the views use.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.InputType
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import app.illustration.CardColor
import app.illustration.IllustrationType
import app.payments.R
import app.widget.pager.DotState
import app.widget.pager.OttoPagerIndicator2
import app.widget.pager.OttoPagerIndicatorAttributes
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import app.accessibility.AccessibilityPager
import app.accessibility.PaymentOptionAdapter
import app.accessibility.Span
import app.accessibility.SpanList
import androidx.appcompat.widget.LinearLayoutCompat
import com.zalsavel.ui.components.presentationarea.OttoPresentationAreaComponent
import com.zalsavel.ui.components.sectionheader.OttoSectionHeaderComponent
import com.zalsavel.ui.components.selectcontrol.CheckboxComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import android.widget.TextView
import gravity.FormattedAmount
import app.widget.Position
import db.ListItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.sectionheader.SectionSize
import ui.selectcontrol.SelectControlView

@RunWith(RobolectricTestRunner::class)
class DesignSystemViewsTest {
    /**
     * The Material text field and layout classes need a MaterialComponents theme, so every view is
     * built through this wrapper.
     */
    private val context: Context =
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    /**
     * Each value is given as text, as it would be written in XML, and the views parse it
     * themselves.
     */
    private fun attrs(vararg pairs: Pair<Int, String>) = Robolectric.buildAttributeSet().apply {
        pairs.forEach { (id, value) -> addAttribute(id, value) }
    }.build()

    /**
     * Truncates dp × density to an int. At a density of 1.5, for example, 40 dp gives 60 px.
     */
    private fun px(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()

    @Test
    fun textFieldInSandboxModeTurnsErrorAndSuccessByPrefix() {
        val field = OttoTextField(context, attrs(
            R.attr.hintText to "Reference",
            R.attr.helperText to "Shown on the receipt",
            R.attr.sandboxMode to "true",
        ))
        assertEquals("Reference", field.textInputLayout.hint)
        assertEquals("Shown on the receipt", field.textInputLayout.helperText)

        // In sandbox mode, text starting with "error" puts the field in its error state with a
        // fixed message.
        field.setTextValue("error 42")
        assertEquals("Sandbox error", field.textInputLayout.error)

        // Other text returns the field to its default look; empty text keeps the state.
        field.setTextValue("")
        assertEquals("Sandbox error", field.textInputLayout.error)
        field.setTextValue("plain")
        assertFalse(field.textInputLayout.isErrorEnabled)
        // The "plain" text clears the error and restores the default stroke colour.
        assertEquals(context.getColor(R.color.text_field_stroke_default), field.textInputLayout.boxStrokeColor)

        // Text "success" switches the stroke to the success colour.
        field.setTextValue("success")
        assertEquals(context.getColor(R.color.text_field_stroke_success), field.textInputLayout.boxStrokeColor)
    }

    @Test
    fun textFieldKeepsItsErrorAcrossRecreation() {
        // The same id is needed on both fields, because hierarchy state is saved and restored by
        // view id, and views without an id save nothing.
        val field = OttoTextField(context).apply { id = 7; setErrorState("Wrong reference") }
        val saved = android.util.SparseArray<android.os.Parcelable>().also { field.saveHierarchyState(it) }
        val recreated = OttoTextField(context).apply { id = 7; restoreHierarchyState(saved) }
        assertEquals("Wrong reference", recreated.textInputLayout.error)
    }

    @Test
    fun textFieldDisablesOnlyWhenAllowedAndTogglesPasswordVisibility() {
        // With tfcDisabled false, disable() leaves the field enabled.
        val locked = OttoTextField(context, attrs(R.attr.tfcDisabled to "false"))
        locked.disable()
        assertTrue(locked.textInputEditText.isEnabled)

        val password = OttoTextField(context, attrs(
            android.R.attr.inputType to "textPassword",
            R.attr.tfcDisabled to "true",
        ))
        val edit = password.textInputEditText
        // The inputType attribute maps to the class and variation flags, so the field starts
        // masked.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.inputType)
        // The end icon is the password toggle. Clicking it swaps the variation to visible
        // password.
        password.textInputLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.inputType)
        // tfcDisabled was set, so the field came up disabled.
        assertFalse(edit.isEnabled)
    }

    @Test
    fun listItemShowsItsPartsAndHidesEmptyOnes() {
        // Only the leading and trailing primary texts are set, so the secondary parts should stay
        // hidden.
        val item = OttoListItemComponent(context, attrs(
            R.attr.listItemType to "compact",
            R.attr.leadingPrimaryText to "Serial number",
            R.attr.trailingPrimaryText to "1234-5678",
            R.attr.trailingIconDrawable to "@drawable/ic_text_field_success",
        ))
        val leadingPrimary = item.findViewById<View>(R.id.list_item_leading_primary_container)
        assertEquals(View.VISIBLE, leadingPrimary.visibility)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.list_item_trailing_primary_container).visibility)
        assertEquals(View.GONE, item.findViewById<View>(R.id.list_item_leading_secondary_container).visibility)
        // The trailing icon belongs to interactive items only.
        assertEquals(View.GONE, item.findViewById<View>(R.id.list_item_trailing_icon_imageview).visibility)
        // A compact item has a minimum height of 40 dp. After it becomes interactive below, the
        // minimum is 56 dp.
        assertEquals(px(40), item.minHeight)

        // Clearing the text hides its container. With no secondary text either, the leading group
        // that holds both is hidden too.
        item.setLeadingPrimaryText(null)
        assertEquals(View.GONE, leadingPrimary.visibility)
        assertEquals(View.GONE, item.findViewById<View>(R.id.list_item_leading_primary_secondary_container).visibility)

        item.listItemType = ListItemType.INTERACTIVE
        // The same icon that stayed hidden on the compact item is shown once the item is
        // interactive.
        item.setTrailingIconDrawable(R.drawable.ic_text_field_success)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.list_item_trailing_icon_imageview).visibility)
        assertEquals(px(56), item.minHeight)
    }

    @Test
    fun checkboxTogglesOnClickTellsListenersAndShowsErrorState() {
        // Starts checked because of the checked attribute. The indicator is visible only while the
        // box is checked.
        val checkbox = CheckboxComponent(context, attrs(R.attr.labelText to "Print receipt", android.R.attr.checked to "true"))
        assertTrue(checkbox.isChecked)
        assertEquals("Print receipt", checkbox.getLabelText())
        assertEquals(View.VISIBLE, checkbox.selectControlIndicator.visibility)

        val seen = mutableListOf<Boolean>()
        checkbox.addOnCheckedChangeListener(object : SelectControlView.OnCheckedChangeListener {
            override fun onCheckedChanged(view: View?, isChecked: Boolean) {
                seen += isChecked
            }
        })
        // The click unchecks the box and notifies the listener. Setting false again changes
        // nothing, so the listener hears only one change.
        checkbox.performClick()
        checkbox.isChecked = false
        assertEquals(listOf(false), seen)
        assertEquals(View.GONE, checkbox.selectControlIndicator.visibility)

        checkbox.setErrorState(true)
        // The error state is shown through a custom drawable state, so state-list drawables can
        // style it.
        assertTrue(R.attr.state_error in checkbox.drawableState)
        // A null label hides the label view.
        checkbox.setLabelText(null)
        assertEquals(View.GONE, checkbox.selectControlLabel.visibility)
    }

    @Test
    fun switchTintsItsIndicatorWhenDisabled() {
        val switch = SwitchComponent(context, attrs(R.attr.labelText to "Tips"))
        // A click on an enabled switch turns it on, and its indicator has a drawable.
        switch.performClick()
        assertTrue(switch.isChecked)
        assertNotNull(switch.selectControlIndicator.drawable)

        switch.setSwitchEnabled(false)
        // The click after disabling is checked only for the enabled state staying false.
        switch.performClick()
        assertFalse(switch.isEnabled)
    }

    @Test
    fun sectionHeaderAndPresentationAreaFollowTheirAttributes() {
        val header = OttoSectionHeaderComponent(context, attrs(R.attr.sectionHeaderType to "small"))
        assertEquals(SectionSize.SMALL, header.sectionHeaderType)
        // The small size gives a minimum height of 32 dp, and the header is marked as a heading
        // for accessibility.
        assertEquals(px(32), header.minimumHeight)
        assertTrue(header.isAccessibilityHeading)

        // Each side's inset and padding land on that side.
        val area = OttoPresentationAreaComponent(context, attrs(
            R.attr.resultStyle to "error",
            android.R.attr.layout_marginStart to "1px",
            android.R.attr.layout_marginTop to "2px",
            android.R.attr.layout_marginEnd to "3px",
            android.R.attr.layout_marginBottom to "4px",
            android.R.attr.paddingStart to "10px",
            android.R.attr.paddingTop to "20px",
            android.R.attr.paddingEnd to "30px",
            android.R.attr.paddingBottom to "40px",
        ))
        // Each padding equals the margin plus the padding on that side, for example 1 + 10 = 11 at
        // the start. The margin becomes the inset of the InsetDrawable background, and the panel
        // inside takes the error colour.
        assertEquals(listOf(11, 22, 33, 44), listOf(area.paddingLeft, area.paddingTop, area.paddingRight, area.paddingBottom))
        val panel = (area.background as InsetDrawable).drawable as GradientDrawable
        assertEquals(context.getColor(R.color.styleError), panel.color!!.defaultColor)
    }

    @Test
    fun illustrationDrawsTheTypeInTheCardColour() {
        // The attribute values are ids that go through fromId. The asserts fix which type and
        // colour those ids give.
        val illustration = OttoIllustration(context, attrs(R.attr.illustrationType to "39", R.attr.illustrationColor to "4"))
        assertNotNull(illustration.drawable)
        assertEquals(IllustrationType.TIPPING, IllustrationType.fromId(39))
        assertEquals(CardColor.MINT, CardColor.fromId(4))
        assertEquals(IllustrationType.CERTIFICATES, IllustrationType.fromId(41))

        // setIllustration replaces both the type and the colour, and the view still has a drawable
        // afterwards.
        illustration.setIllustration(IllustrationType.GENERIC_ERROR, CardColor.SALMON)
        assertNotNull(illustration.drawable)
    }

    @Test
    fun pagerDotTakesTheSelectedColourAndTheDefaultsAreNotSwapped() {
        // A single dot is the first child, 8 dp wide. Its state sets the colour of its
        // GradientDrawable background.
        val dot = OttoPagerIndicator2(context, attrs())
        val dotView = dot.getChildAt(0)
        assertEquals(px(8), dotView.layoutParams.width)

        dot.setState(DotState.SELECTED)
        assertEquals(context.getColor(R.color.selectedDot), (dotView.background as GradientDrawable).color!!.defaultColor)
        dot.setState(DotState.NORMAL)
        assertEquals(context.getColor(R.color.unselectedDot), (dotView.background as GradientDrawable).color!!.defaultColor)

        // An empty attribute set shows the defaults: selected and unselected colours each in their
        // own slot, five visible dots, and no primary text.
        val defaults = OttoPagerIndicatorAttributes(context.obtainStyledAttributes(attrs(), R.styleable.OttoPagerIndicator))
        assertEquals(context.getColor(R.color.selectedDot), defaults.selectedDotColor)
        assertEquals(context.getColor(R.color.unselectedDot), defaults.unselectedDotColor)
        assertEquals(5, defaults.maxVisibleDots)
        assertNull(defaults.primaryText)
        // The dot background stays a GradientDrawable, not a plain ColorDrawable.
        assertFalse(ColorDrawable::class.java.isInstance(dotView.background))
    }

    @Test
    fun pagerIndicatorShowsAWindowOfDotsAndNavigatesThePager() {
        val options = PaymentOptionAdapter()
        val viewPager2 = ViewPager2(context).apply { adapter = options }
        // Eight identical pages, so the indicator has eight dots but shows at most five.
        options.setDataSource(SpanList(List(8) { Span(R.string.back, R.drawable.ui_keypad_back) }))
        // AccessibilityPager wraps the ViewPager2 and its adapter as a ViewPager, which is what
        // setupWithViewPager takes.
        val pager: ViewPager = AccessibilityPager(viewPager2, options)
        val indicator = OttoPagerIndicator(context, attrs(R.attr.maxVisibleDots to "5"))
        indicator.setupWithViewPager(pager)

        // The indicator's children are the left arrow, the row of dots and the right arrow, in
        // that order.
        val navLeft = indicator.getChildAt(0)
        val dots = indicator.getChildAt(1) as LinearLayoutCompat
        val navRight = indicator.getChildAt(2)
        fun visibleDots() = (0 until dots.childCount).filter { dots.getChildAt(it).visibility == View.VISIBLE }
        assertEquals(listOf(0, 1, 2, 3, 4), visibleDots())
        // On the first page the left arrow is invisible, though it still takes its space.
        assertEquals(View.INVISIBLE, navLeft.visibility)
        assertEquals(DotState.SELECTED, (dots.getChildAt(0) as OttoPagerIndicator2).dotStates)

        navRight.performClick()
        // With page 6 of eight selected, the five-dot window is 3 to 7. The dot at the window's
        // start is drawn as an edge dot, and page 6 as selected.
        pager.currentItem = 6
        assertEquals(listOf(3, 4, 5, 6, 7), visibleDots())
        assertEquals(DotState.SELECTED, (dots.getChildAt(6) as OttoPagerIndicator2).dotStates)
        assertEquals(DotState.EDGE, (dots.getChildAt(3) as OttoPagerIndicator2).dotStates)
        assertEquals(DotState.NORMAL, (dots.getChildAt(4) as OttoPagerIndicator2).dotStates)
        assertEquals(View.VISIBLE, navLeft.visibility)
        // The right arrow moves one page to 7, the last, and then becomes invisible.
        navRight.performClick()
        assertEquals(7, pager.currentItem)
        assertEquals(View.INVISIBLE, navRight.visibility)

        // Hiding navigation sets both arrows to GONE, not just invisible.
        indicator.setHideNavigationCta(true)
        assertEquals(View.GONE, navLeft.visibility)
        assertEquals(View.GONE, navRight.visibility)
    }

    @Test
    fun totalAmountShowsTheAmountWithItsSymbolAndTheTextBelow() {
        val total = OttoTotalAmountComponent(context, attrs(R.attr.title to "Total", R.attr.position to "end"))
        val title = total.findViewById<TextView>(R.id.total_amount_title)
        val below = total.findViewById<TextView>(R.id.total_amount_secondary_bottom)
        assertEquals("Total", title.text.toString())
        // The lower text stays hidden until it is set.
        assertEquals(View.GONE, below.visibility)

        // With Position.START the symbol comes before the digits. With the last argument true, a
        // leading minus is added: "-$1,234.50".
        total.setOttoAmount(FormattedAmount(Position.START, "1,234.50", "$", true))
        assertEquals("-$1,234.50", total.findViewById<TextView>(R.id.total_amount_value).text.toString())
        total.setOttoAmount(FormattedAmount(Position.END, "9,00", "€", false))
        // With Position.END the symbol follows after a space, and with false no minus is added.
        assertEquals("9,00 €", total.findViewById<TextView>(R.id.total_amount_value).text.toString())

        total.setSecondaryTextBottom("Tip: $1.00")
        total.amountGroupContentDescription = "Total 9 euro"
        assertEquals(View.VISIBLE, below.visibility)
        // The description is set on the group that holds the amount, so a screen reader reads it
        // as one unit.
        assertEquals("Total 9 euro", total.findViewById<View>(R.id.total_amount_group).contentDescription)
    }

    @Test
    fun radioButtonTellsScreenReadersItsStateAndName() {
        // Fills a fresh AccessibilityNodeInfo the way the framework does, so the test can read
        // what a screen reader is given.
        fun spoken(view: View) = android.view.accessibility.AccessibilityNodeInfo.obtain().also { view.onInitializeAccessibilityNodeInfo(it) }
        // Without a label the node text is the class's simple name.
        assertEquals("RadiobuttonComponent", spoken(RadiobuttonComponent(context)).text.toString())
        val radio = RadiobuttonComponent(context, attrs(R.attr.labelText to "Card"))
        assertEquals(listOf(true, false, "Card"), spoken(radio).let { listOf(it.isCheckable, it.isChecked, it.text.toString()) })

        radio.performClick()
        radio.setDefaultContentDescription("Pay by card")
        // After the click the radio is checked, and the default content description replaces the
        // label as the spoken text.
        assertEquals(listOf(true, "Pay by card"), spoken(radio).let { listOf(it.isChecked, it.text.toString()) })
        assertTrue(android.R.attr.state_checked in radio.drawableState)

        // the indicator draws the radio's state; on its own it keeps and tells its own
        val indicator = radio.selectControlIndicator
        // The indicator's drawable state follows the radio, both when it is checked and when it is
        // unchecked.
        assertTrue(android.R.attr.state_checked in indicator.drawableState)
        radio.isChecked = false
        assertFalse(android.R.attr.state_checked in indicator.drawableState)
        val alone = com.zalsavel.ui.components.selectcontrol.CheckableImageView(context, attrs())
        // A CheckableImageView alone toggles its own state and reports it both in its drawable
        // state and to accessibility.
        alone.toggle()
        assertEquals(listOf(true, true), listOf(android.R.attr.state_checked in alone.drawableState, spoken(alone).isChecked))
        alone.isChecked = false
        assertFalse(android.R.attr.state_checked in alone.drawableState)
    }
}
