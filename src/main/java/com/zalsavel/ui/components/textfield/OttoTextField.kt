/*
 * Builds a text input component on top of Material's TextInputLayout and TextInputEditText,
 * inflated into a ConstraintLayout and styled from XML attributes. Construction reads the
 * attributes, inflates one of two layouts, then passes each attribute through the public setters.
 * A single state value (such as default, success, error or disabled) decides the stroke, hint,
 * helper and icon colours. Most icon work goes through applyIconsForState, which picks setEndIcon,
 * setErrorIcon or the password toggle. Text watchers and a focus listener re-run that icon logic
 * as the user types or moves focus. The text, error message and state are saved in a Bundle so
 * they survive view recreation.
 */
package com.zalsavel.ui.components.textfield

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import model.TextFieldAttributes
import model.TextFieldState
import res.AttributeIds
import res.ColorRes
import res.DimenRes
import res.Drawable2
import res.FontRes
import res.Id
import res.Layout
import res.ResString
import res.StyleRes
import app.view.disableCopyPaste
import app.view.enableCopyPaste

class OttoTextField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = StyleRes.text_field_default_style
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Filled once by readAttributes at the start of init; every icon method reads it, so calling
     * them before that throws the uninitialized-property error.
     */
    private lateinit var componentAttributes: TextFieldAttributes
    /**
     * Only a request flag: it changes nothing until disable() runs, which applies the disabled
     * look when this is true.
     */
    var disabled = false
    /**
     * Methods set this before drawing icons, because setEndIcon, setErrorIcon and
     * applyIconsForState all branch on it.
     */
    private var state: TextFieldState = TextFieldState.DEFAULT
    /**
     * True means the password is shown as plain text; only togglePasswordVisibility flips it.
     */
    private var passwordVisible = false

    /**
     * Must run after readAttributes, since hasMeta comes from the parsed attributes, and before
     * applyAttributes, whose setters look up child views by id.
     */
    private fun inflateLayout(context: Context) {
        val hasMeta = componentAttributes.hasMeta
        if (hasMeta) {
            inflate(context, Layout.otto_text_field_meta, this)
        } else {
            inflate(context, Layout.otto_text_field, this)
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        // The TypedArray is passed straight to TextFieldAttributes, which takes the values it
        // needs from it.
        context.obtainStyledAttributes(attrs, AttributeIds.OttoTextField).let { typedArray ->
            componentAttributes = TextFieldAttributes(typedArray)
        }
    }

    /**
     * Order matters here. Descriptions are stored before any icon is drawn so setEndIcon can read
     * them. The sandbox and clear-button watchers are registered before setTextValue so the
     * initial text runs through them. disable() comes last so the flag from setTfcDisabled is
     * already set.
     */
    private fun applyAttributes() {
        // Font loading is skipped in the layout editor preview.
        if (!isInEditMode) {
            textInputLayout.typeface = ResourcesCompat.getFont(context, FontRes.text_field_font)
        }
        state = componentAttributes.state
        setLeftIconContentDescription(componentAttributes.leftIconContentDescription)
        setRightIconContentDescription(componentAttributes.rightIconContentDescription)
        setClearIconContentDescription(componentAttributes.clearIconContentDescription)
        setShowPasswordIconContentDescription(componentAttributes.showPasswordIconContentDescription)
        setHidePasswordIconContentDescription(componentAttributes.hidePasswordIconContentDescription)
        setTextFieldContentDescription(componentAttributes.textFieldContentDescription)
        setDisableCopyPaste(componentAttributes.disableCopyPaste)
        setSandboxMode(componentAttributes.sandboxMode)
        setInputType(componentAttributes.inputType)
        setHintText(componentAttributes.hintText)
        setEnableClearButton(componentAttributes.enableClearButton)
        setTfcDisabled(componentAttributes.tfcDisabled)
        setRequestFocus(componentAttributes.requestFocus)
        setStartIcon(
            componentAttributes.leftIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_default)
        )
        // For a password input this ignores the right icon and shows the hidden-password toggle
        // instead.
        applyIconsForState(
            componentAttributes.rightIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_default)
        )
        setHelperText(componentAttributes.helperText)
        setTextValue(componentAttributes.textValue)
        disable()
    }

    /**
     * Restores the idle icon look: the end icon click does nothing, tapping the error icon focuses
     * the field, and the tint follows the state. For example, ERROR picks the error colour and
     * applyIconsForState routes it to setErrorIcon.
     */
    private fun applyDefaultStyle() {
        textInputLayout.setEndIconOnClickListener { }
        textInputLayout.setErrorIconOnClickListener {
            requestFocus()
        }
        val resR = when (state) {
            TextFieldState.SUCCESS -> ColorRes.text_field_icon_success
            TextFieldState.ERROR -> ColorRes.text_field_icon_error
            else -> ColorRes.text_field_icon_default
        }
        applyIconsForState(componentAttributes.rightIcon, ContextCompat.getColor(context, resR))
    }

    /**
     * Called only from the clear-button watcher while in ERROR, where the end slot holds the error
     * icon.
     */
    private fun updateClearIcon() {
        // Both entries carry the same colour, so the tint stays constant whether or not the view
        // is activated; the same pattern recurs throughout the class.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )
        // With focus and text, the error slot becomes a clear button with the default tint. Its
        // click listener is set after setErrorIcon, so it replaces whatever listener that call
        // installed.
        if (textInputLayout.hasFocus() && text.isNotEmpty()) {
            val color = ContextCompat.getColor(context, ColorRes.text_field_icon_default)
            val colors = intArrayOf(color, color)
            setErrorIcon(Drawable2.ic_text_field_clear, color)
            textInputLayout.endIconContentDescription = clearIconContentDescription
            textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
            textInputLayout.setErrorIconOnClickListener {
                setTextValue("")
            }
        } else {
            // Otherwise the configured right icon returns with the error tint and the right-icon
            // description.
            val color = ContextCompat.getColor(context, ColorRes.text_field_icon_error)
            val colors = intArrayOf(color, color)
            textInputLayout.endIconContentDescription = rightIconContentDescription
            setErrorIcon(componentAttributes.rightIcon, color)
            textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
        }
    }

    /**
     * Sets the input type and toggle icon from passwordVisible, placing the icon in the error slot
     * when the state is ERROR and in the end slot otherwise.
     */
    private fun updatePasswordVisibility() {
        if (!passwordVisible) {
            textInputEditText.inputType =
                InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            if (state == TextFieldState.ERROR) {
                setErrorIcon(
                    Drawable2.ic_text_field_password_hidden,
                    ContextCompat.getColor(context, ColorRes.text_field_icon_error)
                )
            } else {
                setEndIcon(
                    Drawable2.ic_text_field_password_hidden,
                    ContextCompat.getColor(context, ColorRes.text_field_icon_default)
                )
            }
            // The hidden-password icon is paired with the hide description, and the visible icon
            // with the show description.
            textInputLayout.endIconContentDescription = hidePasswordIconContentDescription
        } else {
            textInputEditText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            if (state == TextFieldState.ERROR) {
                setErrorIcon(
                    Drawable2.ic_text_field_password_visible,
                    ContextCompat.getColor(context, ColorRes.text_field_icon_error)
                )
            } else {
                setEndIcon(
                    Drawable2.ic_text_field_password_visible,
                    ContextCompat.getColor(context, ColorRes.text_field_icon_default)
                )
            }
            textInputLayout.endIconContentDescription = showPasswordIconContentDescription
        }

        // Puts the cursor back at the end of the text after the input type change.
        textInputEditText.text?.let {
            textInputEditText.setSelection(it.length)
        }
    }

    /**
     * Draws the end icon for non-error states. For a password field the given icon is always used
     * and must exist, because of the non-null assertion. Otherwise the state decides: DEFAULT
     * shows the icon only if its id is positive, SUCCESS falls back to the success check with the
     * success tint, and DISABLED forces the disabled tint. Any other state, such as ERROR, leaves
     * the drawable null, which removes the end icon.
     */
    private fun setEndIcon(@DrawableRes icon: Int, color: Int) {
        var drawable: Drawable? = null
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )
        var colors = intArrayOf(color, color)
        // Kotlin's infix or binds tighter than ==, so this tests inputType == (0x80 or 0x1), that
        // is, exactly 129. Other password variations do not match.
        if (componentAttributes.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD or
            InputType.TYPE_CLASS_TEXT
        ) {
            drawable = DrawableCompat.wrap(
                VectorDrawableCompat.create(context.resources, icon, context.theme)!!
            ).mutate()
        } else {
            when (state) {
                TextFieldState.DEFAULT -> {
                    if (icon > 0) {
                        drawable = DrawableCompat.wrap(
                            VectorDrawableCompat.create(context.resources, icon, context.theme)!!
                        ).mutate()
                    }
                }
                TextFieldState.SUCCESS -> {
                    if (icon > 0) {
                        drawable = DrawableCompat.wrap(
                            VectorDrawableCompat.create(context.resources, icon, context.theme)!!
                        ).mutate()
                    } else {
                        drawable = ContextCompat.getDrawable(context, Drawable2.ic_text_field_success)
                        colors = intArrayOf(
                            ContextCompat.getColor(context, ColorRes.text_field_icon_success),
                            ContextCompat.getColor(context, ColorRes.text_field_icon_success)
                        )
                    }
                }
                TextFieldState.DISABLED -> {
                    if (icon > 0) {
                        drawable = DrawableCompat.wrap(
                            VectorDrawableCompat.create(context.resources, icon, context.theme)!!
                        ).mutate()
                    }
                    colors = intArrayOf(
                        ContextCompat.getColor(context, ColorRes.text_field_icon_disabled),
                        ContextCompat.getColor(context, ColorRes.text_field_icon_disabled)
                    )
                }
                else -> {}
            }
        }
        // -1 is TextInputLayout's custom end icon mode, which takes a caller-supplied drawable and
        // click listener.
        textInputLayout.setEndIconMode(-1)
        textInputLayout.endIconDrawable = drawable
        textInputLayout.setEndIconTintList(ColorStateList(states, colors))
        textInputLayout.endIconContentDescription = rightIconContentDescription

        // Password fields toggle visibility on click. Otherwise the icon clears the text only when
        // the clear button is enabled and the field is focused and not empty. In every other case
        // a no-op listener replaces any earlier one.
        if (componentAttributes.inputType ==
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        ) {
            textInputLayout.setEndIconOnClickListener {
                togglePasswordVisibility()
            }
        } else {
            if (componentAttributes.enableClearButton &&
                textInputEditText.isFocused &&
                text.isNotEmpty()
            ) {
                textInputLayout.endIconContentDescription = clearIconContentDescription
                textInputLayout.setEndIconOnClickListener {
                    setTextValue("")
                }
            } else {
                textInputLayout.setEndIconOnClickListener { }
            }
        }
    }

    /**
     * Draws the error-slot icon. It starts from the generic error icon, switches to the matching
     * password icon when a password field is focused, and switches again to errorIcon when that id
     * is positive.
     */
    private fun setErrorIcon(@DrawableRes errorIcon: Int, color: Int) {
        val isPasswordEnabled =
            componentAttributes.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD or
                InputType.TYPE_CLASS_TEXT

        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )
        // Starts from the right-icon description; for a focused password field it becomes the show
        // or hide description, and it falls back to a string resource when still null.
        var errorDescription: String? = rightIconContentDescription

        var drawable: Drawable? = ContextCompat.getDrawable(context, Drawable2.ic_text_field_error)
        if (isPasswordEnabled && textInputEditText.isFocused) {
            if (!passwordVisible) {
                drawable = ContextCompat.getDrawable(context, Drawable2.ic_text_field_password_hidden)
                errorDescription = showPasswordIconContentDescription
            } else {
                drawable = ContextCompat.getDrawable(context, Drawable2.ic_text_field_password_visible)
                errorDescription = hidePasswordIconContentDescription
            }
        }
        if (errorIcon > 0) {
            drawable = DrawableCompat.wrap(
                VectorDrawableCompat.create(context.resources, errorIcon, context.theme)!!
            ).mutate()
        }
        val colors = intArrayOf(color, color)
        textInputLayout.setEndIconMode(-1)
        textInputLayout.errorIconDrawable = drawable
        textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
        // Sets the description on the error icon view itself, which is found by id inside the
        // layout.
        setErrorIconDescription(
            textInputLayout,
            errorDescription ?: resources.getString(ResString.text_field_error_icon_description)
        )

        // The first match wins: a focused non-empty field with the clear button enabled clears the
        // text, and a password field toggles visibility but only while focused. Any other case
        // gets a no-op click.
        when {
            componentAttributes.enableClearButton &&
                textInputEditText.isFocused &&
                text.isNotEmpty() -> {
                setErrorIconDescription(textInputLayout, clearIconContentDescription)
                textInputLayout.setErrorIconOnClickListener {
                    setTextValue("")
                }
            }
            isPasswordEnabled -> {
                if (textInputEditText.isFocused) {
                    textInputLayout.setErrorIconOnClickListener {
                        requestFocus()
                        togglePasswordVisibility()
                    }
                }

                // A view keeps only one focus listener, so this replaces any set earlier,
                // including the clear-button one. On each focus change while in ERROR it redraws
                // the error icon, so the password icon appears or disappears with focus.
                textInputEditText.onFocusChangeListener =
                    View.OnFocusChangeListener { _, _ ->
                        if (state == TextFieldState.ERROR) {
                            setErrorIcon(
                                componentAttributes.rightIcon,
                                ContextCompat.getColor(context, ColorRes.text_field_icon_error)
                            )
                        }
                    }
            }
            else ->
                textInputLayout.setErrorIconOnClickListener { }
        }
    }

    /**
     * When focus is gained with the clear button enabled, empty text gets the idle look and
     * non-empty text gets the clear icon. When focus is lost, the field always returns to the idle
     * look, whatever the clear-button setting.
     */
    private fun onFocusChanged(hasFocus: Boolean, editable: Editable?) {
        if (hasFocus) {
            if (componentAttributes.enableClearButton) {
                if (editable.isNullOrEmpty()) {
                    applyDefaultStyle()
                } else {
                    applyIconsForState(
                        Drawable2.ic_text_field_clear,
                        ContextCompat.getColor(context, ColorRes.text_field_icon_default)
                    )
                }
            }
        } else {
            applyDefaultStyle()
        }
    }

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        updatePasswordVisibility()
    }

    /**
     * Used when restoring saved state. DEFAULT maps to reset(), and DISABLED maps to disable(),
     * which changes nothing unless the disabled flag is set.
     */
    private fun applyState(state: TextFieldState, message: String? = null) = when (state) {
        TextFieldState.DEFAULT -> reset()
        TextFieldState.SUCCESS -> setSuccessState()
        // With no message, as when none was saved, setErrorState returns early
        // and the state is left unchanged.
        TextFieldState.ERROR -> setErrorState(message)
        TextFieldState.DISABLED -> disable()
        else -> {
            // do nothing
        }
    }

    /**
     * Null or blank text leaves any current helper text in place.
     */
    fun setHelperText(helperText: CharSequence?) {
        if (!helperText.isNullOrBlank()) {
            textInputLayout.isHelperTextEnabled = true
            textInputLayout.helperText = helperText
            // The helper text view is found by id and given top padding from a dimension resource.
            val textView = this.findViewById<AppCompatTextView>(Id.text_input_helper_text)
            textView.setPadding(0, resources.getDimension(DimenRes.text_field_message_padding_top).toInt(), 0, 0)
        }
    }

    /**
     * Applies the disabled look at most once: it needs the flag from setTfcDisabled and does
     * nothing when the state is already DISABLED.
     */
    fun disable() {
        if (disabled && state != TextFieldState.DISABLED) {
            // State is set first so applyIconsForState below takes its DISABLED branch.
            state = TextFieldState.DISABLED
            textInputEditText.isFocusableInTouchMode = false
            textInputEditText.isClickable = false
            textInputEditText.isLongClickable = false
            textInputEditText.isEnabled = false
            textInputLayout.setBoxBackgroundColor(
                ContextCompat.getColor(context, ColorRes.text_field_background_disabled)
            )
            textInputLayout.setBoxStrokeColor(
                ContextCompat.getColor(context, ColorRes.text_field_stroke_disabled)
            )
            applyIconsForState(
                componentAttributes.rightIcon,
                ContextCompat.getColor(context, ColorRes.text_field_icon_disabled)
            )
            setStartIcon(
                componentAttributes.leftIcon,
                ContextCompat.getColor(context, ColorRes.text_field_icon_disabled)
            )
        }
    }

    fun setHintText(hint: String?) {
        // The hint appearance is reset to the default style on every call.
        textInputLayout.hint = hint
        textInputLayout.setHintTextAppearance(StyleRes.text_field_hint_default)
    }

    /**
     * In sandbox mode, text starting with "success" or "error" switches to that state, and other
     * non-empty text while in SUCCESS or ERROR returns to default. For example, typing "errorX"
     * shows the sandbox error message. Clearing the field changes nothing, and since this runs on
     * every edit, the state is re-applied for each later character.
     */
    private fun setSandboxTextListener(text: TextInputEditText) {
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // Ignore
            }

            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // Ignore
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable!!.isNotEmpty()) {
                    when {
                        editable.startsWith("success") -> setSuccessState()
                        editable.startsWith("error") -> setErrorState(ResString.text_field_sandbox_error)
                        state == TextFieldState.ERROR || state == TextFieldState.SUCCESS -> resetToDefault()
                    }
                }
            }
        })
    }

    fun setDisableCopyPaste(disableCopyPaste: Boolean) {
        if (disableCopyPaste) {
            // Switches through app extension functions on the edit text.
            textInputEditText.disableCopyPaste()
        } else {
            textInputEditText.enableCopyPaste()
        }
    }

    /**
     * Registers a watcher that keeps the end or error icon in step with the text, plus the focus
     * listener that feeds onFocusChanged. In DEFAULT or SUCCESS, non-empty text shows the clear
     * icon, and emptied text brings back the right icon with that state's tint. DISABLED is left
     * alone.
     */
    private fun setClearTextFieldButton(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // Ignore
            }

            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // Ignore
            }

            override fun afterTextChanged(editable: Editable?) {
                if (!editable.isNullOrEmpty()) {
                    when (state) {
                        TextFieldState.DEFAULT, TextFieldState.SUCCESS ->
                            setEndIcon(
                                Drawable2.ic_text_field_clear,
                                ContextCompat.getColor(editText.context, ColorRes.text_field_icon_default)
                            )
                        // In ERROR the icon sits in the error slot, so updateClearIcon handles
                        // both the filled and the emptied case.
                        TextFieldState.ERROR -> updateClearIcon()
                        else -> {
                            // do nothing
                        }
                    }
                } else {
                    when (state) {
                        TextFieldState.DEFAULT ->
                            setEndIcon(
                                componentAttributes.rightIcon,
                                ContextCompat.getColor(editText.context, ColorRes.text_field_icon_default)
                            )
                        TextFieldState.SUCCESS ->
                            setEndIcon(
                                componentAttributes.rightIcon,
                                ContextCompat.getColor(editText.context, ColorRes.text_field_icon_success)
                            )
                        TextFieldState.ERROR -> updateClearIcon()
                        else -> {
                            // do nothing
                        }
                    }
                }
            }
        })

        // Replaces any existing focus listener on the edit text; setErrorIcon may later replace
        // this one for password fields.
        editText.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                onFocusChanged(hasFocus, editText.text)
            }
    }

    /**
     * Resets the field to its default state: default stroke, hint and helper text styles,
     * error disabled and default icons
     * */
    fun resetToDefault() {
        // State is set first so applyIconsForState takes the DEFAULT branch.
        state = TextFieldState.DEFAULT
        // Reset the style of the container
        textInputLayout.setBoxStrokeColor(
            ContextCompat.getColor(context, ColorRes.text_field_stroke_default)
        )

        // Reset the hint style
        textInputLayout.setHintTextAppearance(StyleRes.text_field_hint_default)

        // Reset the helper text style
        textInputLayout.setHelperTextTextAppearance(StyleRes.text_field_helper_default)
        // Turning error off hides the error text and error icon that setErrorState showed.
        textInputLayout.isErrorEnabled = false
        textInputLayout.endIconContentDescription = rightIconContentDescription

        applyIconsForState(
            componentAttributes.rightIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_default)
        )

        // Reset the start icon
        setStartIcon(
            componentAttributes.leftIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_default)
        )
    }

    /**
     * Resets the field to its default state: default stroke, hint and helper text styles,
     * error disabled and default icons
     * */
    fun reset() {
        resetToDefault()
    }

    /**
     * Stroke, hint, helper and icons all switch to success styles. The state is set first so
     * setEndIcon takes its SUCCESS branch, which shows the check mark when no right icon is
     * configured.
     */
    fun setSuccessState() {
        state = TextFieldState.SUCCESS
        // Update the style of the container to be success
        textInputLayout.setBoxStrokeColor(
            ContextCompat.getColor(context, ColorRes.text_field_stroke_success)
        )

        // Update the hint style
        textInputLayout.setHintTextAppearance(StyleRes.text_field_hint_success)

        // Update the helper text style
        textInputLayout.setHelperTextTextAppearance(StyleRes.text_field_helper_success)
        setEndIcon(
            componentAttributes.rightIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_success)
        )
        setStartIcon(
            componentAttributes.leftIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_success)
        )
    }

    /**
     * Resolves the string and forwards it only when non-empty.
     */
    fun setErrorState(@StringRes errorTextResource: Int) {
        val error = context?.getString(errorTextResource)
        if ((error?.length ?: 0) > 0) {
            context?.let { setErrorState(it.getString(errorTextResource)) }
        }
    }

    fun setErrorState(error: String?) {
        // A null or empty message leaves both the state and every style untouched.
        if (error.isNullOrEmpty()) {
            // Do nothing if there is no error message passed
            return
        }

        // Set before setErrorIcon, whose focus listener acts only while the state is ERROR.
        state = TextFieldState.ERROR
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )
        val stateColors = context.let { context ->
            intArrayOf(
                ContextCompat.getColor(context, ColorRes.text_field_stroke_error),
                ContextCompat.getColor(context, ColorRes.text_field_stroke_error)
            )
        }
        val textColors = context.let { context ->
            intArrayOf(
                ContextCompat.getColor(context, ColorRes.text_field_error_text),
                ContextCompat.getColor(context, ColorRes.text_field_error_text)
            )
        }
        val tintColors = context.let { context ->
            intArrayOf(
                ContextCompat.getColor(context, ColorRes.text_field_icon_error),
                ContextCompat.getColor(context, ColorRes.text_field_icon_error)
            )
        }

        // Update the style of the container to be error
        textInputLayout.setBoxStrokeErrorColor(ColorStateList(states, stateColors))
        textInputLayout.setErrorTextColor(ColorStateList(states, textColors))
        // Update the error text
        textInputLayout.error = error

        setErrorIcon(
            componentAttributes.rightIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_error)
        )
        // Applies the error tint again after setErrorIcon, using the same error colour.
        textInputLayout.setErrorIconTintList(ColorStateList(states, tintColors))

        // Update the start icon
        setStartIcon(
            componentAttributes.leftIcon,
            ContextCompat.getColor(context, ColorRes.text_field_icon_error)
        )

        // Add top padding to the error text view
        val textView = this@OttoTextField.findViewById<AppCompatTextView>(Id.text_input_error_text)
        // The error text view may be absent, so padding is added only when it is found.
        textView?.let {
            textView.setPadding(0, resources.getDimension(DimenRes.text_field_message_padding_top).toInt(), 0, 0)
        }
    }

    /**
     * Saves the text, current error message and state name next to the superclass state; the key
     * names must match those read in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putString("textValue", text)
        // Stored as null when the layout reports no error; a restored ERROR state with no message
        // is then not re-applied.
        bundle.putString("errorTextValue", textInputLayoutView.error?.toString())
        bundle.putString("state", state.name)
        return bundle
    }

    /**
     * Text is restored before the state, so the watchers' icon updates run first and applyState
     * then sets the final look.
     */
    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        when (parcelable) {
            is Bundle -> {
                setTextValue(parcelable.getString("textValue"))
                parcelable.getString("state")?.let { state ->
                    applyState(TextFieldState.valueOf(state), parcelable.getString("errorTextValue"))
                }
                super.onRestoreInstanceState(parcelable.getParcelable("superState"))
                return
            }
            else -> super.onRestoreInstanceState(parcelable)
        }
    }

    /**
     * Only this view's own state is frozen. Child views, whose ids repeat in every instance, save
     * nothing of their own, and the text travels in this view's bundle instead.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    /**
     * Mirrors dispatchSaveInstanceState, so children are not handed state they never saved.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * @return the String value of the text field as [String]
     * */
    val text: String
        get() = textInputEditText.text.toString()
    /**
     * @return the [TextInputLayout] view [TextInputLayout]
     * */
    val textInputLayoutView: TextInputLayout
        get() = textInputLayout

    /**
     * @return the [TextInputLayout] as [TextInputLayout]
     * */
    val textInputLayout: TextInputLayout
        get() = findViewById(Id.text_field_layout)

    /**
     * @return the [TextInputEditText] as [TextInputEditText]
     * */
    val textInputEditText: TextInputEditText
        get() = findViewById(Id.text_field_edit_text)
    /**
     * @return the [TextInputEditText] as [TextInputEditText]
     * */
    val editTextView: TextInputEditText
        get() = textInputEditText

    /**
     * Only stores the value, which is read the next time a password icon is drawn.
     */
    fun setHidePasswordIconContentDescription(description: String?) {
        hidePasswordIconContentDescription = description
    }

    fun setShowPasswordIconContentDescription(description: String?) {
        showPasswordIconContentDescription = description
    }

    private var showPasswordIconContentDescription: String? = null
    private var hidePasswordIconContentDescription: String? = null

    /**
     * Defines a content description for the Right icon
     * @param rightIconContentDescription with the description to set
     */
    fun setRightIconContentDescription(rightIconContentDescription: String?) {
        // Unlike the other description setters, this applies the value to the end icon right away
        // as well as storing it.
        this.rightIconContentDescription = rightIconContentDescription
        textInputLayout.endIconContentDescription = rightIconContentDescription
    }

    private var rightIconContentDescription: String? = null

    /**
     * Stored only; it is read whenever the clear icon is shown.
     */
    fun setClearIconContentDescription(description: String?) {
        clearIconContentDescription = description
    }

    private var clearIconContentDescription: String? = null

    /**
     * Defines a content description for the Left icon
     * @param leftIconContentDescription with the description to set
     */
    fun setLeftIconContentDescription(leftIconContentDescription: String?) {
        // Applied directly to the layout and not stored, so later icon updates leave it as is.
        this.textInputLayout.startIconContentDescription = leftIconContentDescription
    }

    /**
     * Provides information to an [AccessibilityService] regarding the parent and itself
     *
     * @param layout [TextInputLayout] of [TextInputEditText]
     * @param contentDescription [String] representing the [TextInputEditText] descriptor
     * */
    class TextFieldAccessibilityDelegate(
        private val layout: TextInputLayout,
        private val contentDescription: String?
    ) : TextInputLayout.AccessibilityDelegate(layout) {
        /**
         * A non-empty content description replaces the typed text, so with description "Email" and
         * input "a@b" the node reads "Email". When there is neither, the hint is used. The hint is
         * flagged as showing only when there is no text, and any error marks the node invalid.
         */
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            val editText = layout.editText
            var text: CharSequence? = if (editText == null) null else editText.text
            if (!contentDescription.isNullOrEmpty()) {
                text = contentDescription
            }
            val hint = layout.hint
            val error = layout.error

            // TextUtils.isEmpty treats null and zero-length text alike.
            val isFilled = !TextUtils.isEmpty(text)
            val hasHint = !TextUtils.isEmpty(hint)
            val isError = !TextUtils.isEmpty(error)

            when {
                isFilled -> info.setText(text)
                hasHint -> info.setText(hint)
            }

            if (hasHint) {
                info.setHintText(hint)
                info.setShowingHintText(!isFilled && hasHint)
            }

            if (isError) {
                info.setError(error)
                info.setContentInvalid(true)
            }
        }
    }

    /**
     * Provides information to an [AccessibilityService] regarding the parent and itself
     *
     * @param contentDescription [String] that represents the [TextFieldAccessibilityDelegate] descriptor
     * */
    fun setTextFieldContentDescription(contentDescription: String?) {
        // Each call installs a new delegate, replacing the previous description.
        textInputLayout.setTextInputAccessibilityDelegate(
            TextFieldAccessibilityDelegate(textInputLayout, contentDescription)
        )
    }

    private fun setErrorIconDescription(layout: TextInputLayout, contentDescription: CharSequence?) {
        // The error icon view must exist in the layout, because the lookup result is used without
        // a null check.
        val view = layout.findViewById<View>(Id.text_input_error_icon)
        view.contentDescription = contentDescription
    }

    /**
     * Sets the value of the text field
     * @param textValue which is of type [String]
     */
    fun setTextValue(textValue: String?) {
        // Setting text fires the registered watchers, so icons, and in sandbox mode the state, can
        // change. The cursor then moves to the end.
        textInputEditText.setText(textValue)
        textInputEditText.text?.let {
            textInputEditText.setSelection(it.length)
        }
    }

    /**
     * Sets the start icon of the text field; non-positive resources are ignored
     * @param leftIconRes drawable resource of the icon
     * @param colorRes color used to tint the icon
     */
    fun setStartIcon(@DrawableRes leftIconRes: Int, colorRes: Int) {
        // The second argument is a resolved colour value, not a resource id: every caller passes
        // the result of ContextCompat.getColor.
        if (leftIconRes > 0) {
            val drawable = DrawableCompat.wrap(
                VectorDrawableCompat.create(context.resources, leftIconRes, context.theme)!!
            ).mutate()
            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val colors = intArrayOf(colorRes, colorRes)
            textInputLayout.startIconDrawable = drawable
            textInputLayout.setStartIconTintList(ColorStateList(states, colors))
        }
    }

    /**
     * @param inputType which refers to the type of input
     */
    fun setInputType(inputType: Int) {
        // Changes only the edit text; the password checks elsewhere keep reading inputType from
        // the XML attributes.
        textInputEditText.setInputType(inputType)
    }

    fun setSandboxMode(sandBoxMode: Boolean) {
        // Each true call adds another watcher, and false removes none.
        if (sandBoxMode) {
            setSandboxTextListener(textInputEditText)
        }
    }

    /**
     * Sets whether the component can be disabled
     * @param disabled
     */
    fun setTfcDisabled(disabled: Boolean) {
        // Takes effect only the next time disable() is called.
        this.disabled = disabled
    }

    fun setRequestFocus(requestFocus: Boolean) {
        // False does not clear existing focus.
        if (requestFocus) {
            textInputEditText.requestFocus()
        }
    }

    fun setEnableClearButton(enableClearButton: Boolean) {
        // Adds the clear-button watcher and focus listener; false removes nothing already added.
        if (enableClearButton) {
            setClearTextFieldButton(textInputEditText)
        }
    }

    /**
     * Dispatches icon drawing by field type and state. A password field ignores both arguments and
     * redraws the toggle, ERROR goes to the error slot, and DEFAULT, SUCCESS and DISABLED go to
     * the end slot. The second argument is a resolved colour, not a resource id.
     */
    fun applyIconsForState(@DrawableRes endResIcon: Int, colorRes: Int) {
        if (componentAttributes.inputType ==
            InputType.TYPE_TEXT_VARIATION_PASSWORD or
            InputType.TYPE_CLASS_TEXT
        ) {
            updatePasswordVisibility()
        } else {
            when (state) {
                TextFieldState.DEFAULT -> setEndIcon(endResIcon, colorRes)
                TextFieldState.SUCCESS -> setEndIcon(endResIcon, colorRes)
                TextFieldState.ERROR -> setErrorIcon(endResIcon, colorRes)
                TextFieldState.DISABLED -> setEndIcon(endResIcon, colorRes)
                else -> {
                    // do nothing
                }
            }
        }
    }

    // Placed after all property initializers so the values set while applying attributes are kept
    init {
        // Attributes come first, then the layout, then the setters that need both.
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    companion object
}
