/*
 * A numeric keypad view for tipping, inflated from a layout. Every key, the mode key and the
 * action button are wired to emit a KeyPress to one optional listener. The action button switches
 * between back, add (two stacked icons) and hidden. The mode slot shows either the locale's
 * decimal separator or "00". Enabled-state drawables built at construction let the action icons
 * follow setActionEnabled.
 */
package com.zalsavel.android.tipping.ui.keypad

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.android.tipping.R
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import keypad.KeyPress
import keypad.KeyPressListener
import keypad.KeyType

/**
 * JvmOverloads generates the Context, Context plus AttributeSet, and three-argument constructors
 * that XML inflation and code callers use.
 */
@SuppressLint("SetTextI18n")
class KeypadView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    def: Int = 0
) : FrameLayout(context, attr, def) {

    /**
     * Selects which key fills the mode slot. setKeypadMode shows one and makes the other GONE.
     */
    enum class KeypadMode {
        DECIMAL,
        DOUBLE_ZERO
    }

    /**
     * NONE leaves the action button INVISIBLE, so it keeps its space in the layout.
     */
    enum class KeypadAction {
        NONE,
        BACK,
        ADD
    }

    private val actionButton: View
    private val actionImage: ImageView
    private val actionPlusImage: ImageView
    private val modeDecimalView: View
    private val decimalLabel: TextView
    private val modeDoubleZeroView: View
    private val doubleZeroLabel: TextView
    private val key0: View
    private val key1: View
    private val key2: View
    private val key3: View
    private val key4: View
    private val key5: View
    private val key6: View
    private val key7: View
    private val key8: View
    private val key9: View

    /**
     * Assigned in initDrawables during init, so they are set before any public method can run.
     */
    private lateinit var addToCartDrawable: StateListDrawable
    private lateinit var addToCartPlusDrawable: StateListDrawable
    private lateinit var backDrawable: StateListDrawable

    /**
     * Null until setKeyPadPressListener is called, and clicks before then are dropped by the safe
     * call.
     */
    private var keyPadPressListener: KeyPressListener? = null

    /**
     * inflate must come first because every lookup below depends on it. Each key has its own
     * R.id.label child, so labels are looked up inside each key view.
     */
    init {
        inflate(context, R.layout.keypad_view, this)
        actionButton = findViewById(R.id.actionButton)
        actionImage = actionButton.findViewById(R.id.actionImage)
        actionPlusImage = actionButton.findViewById(R.id.actionPlusImage)

        modeDecimalView = findViewById(R.id.modeDecimal)
        decimalLabel = modeDecimalView.findViewById(R.id.label)

        modeDoubleZeroView = findViewById(R.id.modeDoubleZero)
        doubleZeroLabel = modeDoubleZeroView.findViewById(R.id.label)

        key0 = findViewById(R.id.key0)
        key1 = findViewById(R.id.key1)
        key2 = findViewById(R.id.key2)
        key3 = findViewById(R.id.key3)
        key4 = findViewById(R.id.key4)
        key5 = findViewById(R.id.key5)
        key6 = findViewById(R.id.key6)
        key7 = findViewById(R.id.key7)
        key8 = findViewById(R.id.key8)
        key9 = findViewById(R.id.key9)

        // The KeyPress is created once per key, while the listener is only looked up on click, so
        // a listener set later still receives earlier-bound keys.
        key0.findViewById<TextView>(R.id.label).text = "0"
        key0.bindKeyClick(KeyPress(0))

        key1.findViewById<TextView>(R.id.label).text = "1"
        key1.bindKeyClick(KeyPress(1))

        key2.findViewById<TextView>(R.id.label).text = "2"
        key2.bindKeyClick(KeyPress(2))

        key3.findViewById<TextView>(R.id.label).text = "3"
        key3.bindKeyClick(KeyPress(3))

        key4.findViewById<TextView>(R.id.label).text = "4"
        key4.bindKeyClick(KeyPress(4))

        key5.findViewById<TextView>(R.id.label).text = "5"
        key5.bindKeyClick(KeyPress(5))

        key6.findViewById<TextView>(R.id.label).text = "6"
        key6.bindKeyClick(KeyPress(6))

        key7.findViewById<TextView>(R.id.label).text = "7"
        key7.bindKeyClick(KeyPress(7))

        key8.findViewById<TextView>(R.id.label).text = "8"
        key8.bindKeyClick(KeyPress(8))

        key9.findViewById<TextView>(R.id.label).text = "9"
        key9.bindKeyClick(KeyPress(9))

        // Runs after actionButton and both images are found, because it sets their drawables and
        // binds the button.
        initDrawables()

        // The separator comes from the default locale's currency format, for example "." for US
        // English and "," for German.
        val localeFormat = NumberFormat.getCurrencyInstance(Locale.getDefault()) as DecimalFormat
        decimalLabel.text = localeFormat.decimalFormatSymbols.decimalSeparator.toString()
        // Top padding of the font's ascent plus descent shifts the separator vertically.
        decimalLabel.paint.let {
            // ascent() is negative and descent() positive, so the sum is usually negative and
            // pulls the label up. For example, ascent -28.4 and descent 7.5 give -20.9, which
            // toInt truncates to -20.
            decimalLabel.setPadding(
                0,
                (it.ascent() + it.descent()).toInt(),
                0,
                0
            )
        }

        // Mode keys send a KeyType rather than a digit, so the listener tells them apart from 0 to
        // 9.
        modeDecimalView.bindKeyClick(KeyPress(KeyType.DECIMAL))

        doubleZeroLabel.text = "00"
        modeDoubleZeroView.bindKeyClick(KeyPress(KeyType.DOUBLE_ZERO))
    }

    private fun initDrawables() {
        // Separate instances per state are needed because mutate gives each its own tint state,
        // which keeps the enabled and disabled tints from overwriting each other. create returns
        // null if the resource cannot be inflated, and !! then throws during construction.
        val addToCart =
            VectorDrawableCompat.create(resources, R.drawable.addToCart, context.theme)!!
        val addToCartPlus =
            VectorDrawableCompat.create(resources, R.drawable.addToCartPlus, context.theme)!!

        (addToCart.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(
            resources, R.color.keypadEnabled, context.theme
        ))
        (addToCartPlus.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(
            resources, R.color.keypadEnabled, context.theme
        ))

        val addToCartDisabled =
            VectorDrawableCompat.create(resources, R.drawable.addToCart, context.theme)!!
        val addToCartPlusDisabled =
            VectorDrawableCompat.create(resources, R.drawable.addToCartPlus, context.theme)!!

        (addToCartDisabled.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(
            resources, R.color.keypadDisabled, context.theme
        ))
        (addToCartPlusDisabled.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(
                resources, R.color.keypadDisabled, context.theme
        ))

        // StateListDrawable uses the first matching entry. A negative state_enabled entry matches
        // when the view is disabled.
        addToCartDrawable = StateListDrawable()
        addToCartPlusDrawable = StateListDrawable()

        addToCartDrawable.addState(intArrayOf(android.R.attr.state_enabled), addToCart)
        addToCartPlusDrawable.addState(intArrayOf(android.R.attr.state_enabled), addToCartPlus)
        addToCartDrawable.addState(intArrayOf(-android.R.attr.state_enabled), addToCartDisabled)
        addToCartPlusDrawable.addState(
            intArrayOf(-android.R.attr.state_enabled),
            addToCartPlusDisabled
        )

        // The enabled back icon is not tinted, so it keeps the color defined in its resource.
        val back = VectorDrawableCompat.create(resources, R.drawable.back, context.theme)
        val backDisabled =
            VectorDrawableCompat.create(resources, R.drawable.back, context.theme)!!

        (backDisabled.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(
            resources, R.color.keypadDisabled, context.theme
        ))

        backDrawable = StateListDrawable()

        backDrawable.addState(intArrayOf(android.R.attr.state_enabled), back)
        backDrawable.addState(intArrayOf(-android.R.attr.state_enabled), backDisabled)

        // The initial images are the single enabled-tinted drawables, not the state lists, so the
        // icons do not react to enabled state until setAction(ADD) installs the state lists.
        actionImage.setImageDrawable(addToCart)
        actionPlusImage.setImageDrawable(addToCartPlus)

        actionButton.bindKeyClick(KeyPress(KeyType.ADD))
    }

    /**
     * Each BACK or ADD call replaces the button's click listener. NONE leaves the previous
     * listener bound and only hides the views.
     */
    fun setAction(action: KeypadAction) {
        when (action) {
            KeypadAction.BACK -> {
                actionImage.setImageDrawable(backDrawable)
                actionImage.visibility = VISIBLE
                actionPlusImage.visibility = GONE
                actionImage.contentDescription = context.getString(R.string.back)

                actionButton.bindKeyClick(KeyPress(KeyType.BACK))
            }
            KeypadAction.ADD -> {
                actionImage.setImageDrawable(addToCartDrawable)
                actionPlusImage.setImageDrawable(addToCartPlusDrawable)
                actionImage.visibility = VISIBLE
                actionPlusImage.visibility = VISIBLE
                actionImage.contentDescription = context.getString(R.string.add_to_cart)
                actionPlusImage.contentDescription = context.getString(R.string.add_to_cart)

                actionButton.bindKeyClick(KeyPress(KeyType.ADD))
            }
            KeypadAction.NONE -> {
                actionImage.setImageDrawable(null)
                actionPlusImage.setImageDrawable(null)
                actionImage.visibility = GONE
                actionPlusImage.visibility = GONE
            }
        }

        // INVISIBLE rather than GONE keeps the keypad grid from reflowing.
        actionButton.visibility = if (action == KeypadAction.NONE) INVISIBLE else VISIBLE
    }

    /**
     * Only clickability is toggled on the children, so their drawables do not change.
     * setOnClickListener marks a view clickable, so a later setAction(BACK or ADD) makes the
     * action button clickable again.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        key0.isClickable = enabled
        key1.isClickable = enabled
        key2.isClickable = enabled
        key3.isClickable = enabled
        key4.isClickable = enabled
        key5.isClickable = enabled
        key6.isClickable = enabled
        key7.isClickable = enabled
        key8.isClickable = enabled
        key9.isClickable = enabled
        actionButton.isClickable = enabled
        modeDecimalView.isClickable = enabled
        modeDoubleZeroView.isClickable = enabled
    }

    fun setKeypadMode(mode: KeypadMode) {
        when (mode) {
            KeypadMode.DECIMAL -> {
                modeDecimalView.visibility = VISIBLE
                modeDoubleZeroView.visibility = GONE
            }
            KeypadMode.DOUBLE_ZERO -> {
                modeDoubleZeroView.visibility = VISIBLE
                modeDecimalView.visibility = GONE
            }
        }
    }

    /**
     * Only enabled state changes here. A disabled view does not fire its click listener even while
     * still clickable.
     */
    fun setModeEnabled(enabled: Boolean) {
        modeDecimalView.isEnabled = enabled
        modeDoubleZeroView.isEnabled = enabled
    }

    /**
     * setOnClickListener replaces any earlier listener on the view, which is how setAction swaps
     * between the ADD and BACK key presses.
     */
    private fun View.bindKeyClick(key: KeyPress) {
        setOnClickListener {
            keyPadPressListener?.onKeyPress(key)
        }
    }

    /**
     * Enabled state selects the enabled or disabled entry in backDrawable and the add-to-cart
     * state lists.
     */
    fun setActionEnabled(enabled: Boolean) {
        actionButton.isEnabled = enabled
    }

    fun setKeyPadPressListener(listener: KeyPressListener) {
        keyPadPressListener = listener
    }
}
