/*
 * Exposes the OttoTextField styleable for reading a text field's XML attributes: the array goes to
 * obtainStyledAttributes, and every other constant indexes the TypedArray that this call returns.
 */
package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    /**
     * obtainStyledAttributes looks up the attribute ids in this array. An index constant only has
     * meaning against a TypedArray built from this same array.
     */
    public static final int[] OttoTextField = R.styleable.OttoTextField;
    public static final int OttoTextField_hasMeta = R.styleable.OttoTextField_hasMeta;
    public static final int OttoTextField_textFieldState = R.styleable.OttoTextField_textFieldState;
    /**
     * Indexes the framework's android:inputType as the styleable declares it, so the text field
     * reads the standard input type through the same TypedArray.
     */
    public static final int OttoTextField_android_inputType = R.styleable.OttoTextField_android_inputType;
    public static final int OttoTextField_hintText = R.styleable.OttoTextField_hintText;
    public static final int OttoTextField_helperText = R.styleable.OttoTextField_helperText;
    public static final int OttoTextField_textValue = R.styleable.OttoTextField_textValue;
    public static final int OttoTextField_leftIcon = R.styleable.OttoTextField_leftIcon;
    public static final int OttoTextField_rightIcon = R.styleable.OttoTextField_rightIcon;
    public static final int OttoTextField_enableClearButton = R.styleable.OttoTextField_enableClearButton;
    public static final int OttoTextField_tfcDisabled = R.styleable.OttoTextField_tfcDisabled;
    public static final int OttoTextField_requestFocus = R.styleable.OttoTextField_requestFocus;
    public static final int OttoTextField_sandboxMode = R.styleable.OttoTextField_sandboxMode;
    public static final int OttoTextField_disableCopyPaste = R.styleable.OttoTextField_disableCopyPaste;
    /**
     * These content-description entries hold the accessibility text for the left, right, clear and
     * password toggle icons.
     */
    public static final int OttoTextField_leftIconContentDescription = R.styleable.OttoTextField_leftIconContentDescription;
    public static final int OttoTextField_rightIconContentDescription = R.styleable.OttoTextField_rightIconContentDescription;
    public static final int OttoTextField_clearIconContentDescription = R.styleable.OttoTextField_clearIconContentDescription;
    public static final int OttoTextField_showPasswordIconContentDescription = R.styleable.OttoTextField_showPasswordIconContentDescription;
    public static final int OttoTextField_hidePasswordIconContentDescription = R.styleable.OttoTextField_hidePasswordIconContentDescription;
    public static final int OttoTextField_textFieldContentDescription = R.styleable.OttoTextField_textFieldContentDescription;

    /**
     * The constructor is private, so the holder is never instantiated.
     */
    private AttributeIds() {
    }
}
