/*
 * Copies every OttoTextField attribute out of a TypedArray into read-only properties in one pass
 * at construction, then recycles the array, so a caller must not touch that TypedArray afterwards.
 * An absent boolean reads as false, an absent icon as resource id 0, an absent string as null, an
 * absent input type as plain text and an absent state as DEFAULT.
 */
package model

import android.content.res.TypedArray
import android.text.InputType
import res.AttributeIds

/**
 * The OttoTextField attributes, read once; the TypedArray is recycled afterwards.
 */
class TextFieldAttributes(attrs: TypedArray) {
    val hasMeta: Boolean
    val state: TextFieldState
    val inputType: Int
    val hintText: String?
    val helperText: String?
    val textValue: String?
    val leftIcon: Int
    val rightIcon: Int
    val enableClearButton: Boolean
    val tfcDisabled: Boolean
    val requestFocus: Boolean
    val sandboxMode: Boolean
    val disableCopyPaste: Boolean
    val leftIconContentDescription: String?
    val rightIconContentDescription: String?
    val clearIconContentDescription: String?
    val showPasswordIconContentDescription: String?
    val hidePasswordIconContentDescription: String?
    val textFieldContentDescription: String?

    init {
        // Every property is assigned inside try so that finally recycles the array even when a
        // read throws; the constructor then fails, and no object with unassigned properties is
        // ever seen.
        try {
            hasMeta = attrs.getBoolean(AttributeIds.OttoTextField_hasMeta, false)
            // fromCode maps an unknown code, for example 7, to DEFAULT, so a bad XML value does
            // not throw.
            state = TextFieldState.fromCode(attrs.getInt(AttributeIds.OttoTextField_textFieldState, TextFieldState.DEFAULT.code))
            // Falls back to TYPE_CLASS_TEXT, a plain text field, when inputType is not set.
            inputType = attrs.getInt(AttributeIds.OttoTextField_android_inputType, InputType.TYPE_CLASS_TEXT)
            hintText = attrs.getString(AttributeIds.OttoTextField_hintText)
            helperText = attrs.getString(AttributeIds.OttoTextField_helperText)
            textValue = attrs.getString(AttributeIds.OttoTextField_textValue)
            // Resource id 0 stands for no icon, since no resource has that id.
            leftIcon = attrs.getResourceId(AttributeIds.OttoTextField_leftIcon, 0)
            rightIcon = attrs.getResourceId(AttributeIds.OttoTextField_rightIcon, 0)
            enableClearButton = attrs.getBoolean(AttributeIds.OttoTextField_enableClearButton, false)
            tfcDisabled = attrs.getBoolean(AttributeIds.OttoTextField_tfcDisabled, false)
            requestFocus = attrs.getBoolean(AttributeIds.OttoTextField_requestFocus, false)
            sandboxMode = attrs.getBoolean(AttributeIds.OttoTextField_sandboxMode, false)
            disableCopyPaste = attrs.getBoolean(AttributeIds.OttoTextField_disableCopyPaste, false)
            leftIconContentDescription = attrs.getString(AttributeIds.OttoTextField_leftIconContentDescription)
            rightIconContentDescription = attrs.getString(AttributeIds.OttoTextField_rightIconContentDescription)
            clearIconContentDescription = attrs.getString(AttributeIds.OttoTextField_clearIconContentDescription)
            showPasswordIconContentDescription = attrs.getString(AttributeIds.OttoTextField_showPasswordIconContentDescription)
            hidePasswordIconContentDescription = attrs.getString(AttributeIds.OttoTextField_hidePasswordIconContentDescription)
            textFieldContentDescription = attrs.getString(AttributeIds.OttoTextField_textFieldContentDescription)
        } finally {
            // Recycling returns the array to the framework's pool, after which it must not be
            // read.
            attrs.recycle()
        }
    }
}
