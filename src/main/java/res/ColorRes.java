/*
 * Collects the colour ids that a text field chooses from by state: icon tint and stroke for
 * default, success, error and disabled, plus the disabled background and the error text.
 */
package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class ColorRes {
    public static final int text_field_icon_default = R.color.text_field_icon_default;
    public static final int text_field_icon_success = R.color.text_field_icon_success;
    public static final int text_field_icon_error = R.color.text_field_icon_error;
    public static final int text_field_icon_disabled = R.color.text_field_icon_disabled;
    /**
     * Stroke colours cover the same four states as the icon colours above.
     */
    public static final int text_field_stroke_default = R.color.text_field_stroke_default;
    public static final int text_field_stroke_success = R.color.text_field_stroke_success;
    public static final int text_field_stroke_error = R.color.text_field_stroke_error;
    public static final int text_field_stroke_disabled = R.color.text_field_stroke_disabled;
    public static final int text_field_background_disabled = R.color.text_field_background_disabled;
    public static final int text_field_error_text = R.color.text_field_error_text;

    /**
     * The constructor is private, so the holder cannot be instantiated.
     */
    private ColorRes() {
    }
}
