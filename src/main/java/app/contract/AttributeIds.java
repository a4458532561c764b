/*
 * Maps the names the design-system code reads to attribute indices from R.styleable: the section
 * header's type, plus the total amount component's attributes. Each value is the attribute's
 * position within its styleable array, so it is only meaningful with TypedArray getters on
 * attributes obtained for that same styleable. The fields only copy the values from R, and the
 * private constructor keeps the class to its constants.
 */
package app.contract;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    /**
     * The only index here from the section header's styleable, so it must be read from an array
     * obtained for OttoSectionHeaderComponent, not for the total amount component.
     */
    public static final int SECTION_HEADER_SIZE = R.styleable.OttoSectionHeaderComponent_sectionHeaderType;
    /**
     * This and every field below index OttoTotalAmountComponent's styleable and share one obtained
     * array.
     */
    public static final int position = R.styleable.OttoTotalAmountComponent_position;
    public static final int interactionMode = R.styleable.OttoTotalAmountComponent_interactionMode;
    public static final int primaryResId = R.styleable.OttoTotalAmountComponent_primaryResId;
    public static final int secondaryResId = R.styleable.OttoTotalAmountComponent_secondaryResId;
    public static final int title = R.styleable.OttoTotalAmountComponent_title;
    public static final int subtitle = R.styleable.OttoTotalAmountComponent_subtitle;
    public static final int label = R.styleable.OttoTotalAmountComponent_label;
    public static final int hint = R.styleable.OttoTotalAmountComponent_hint;
    public static final int caption = R.styleable.OttoTotalAmountComponent_caption;
    public static final int description = R.styleable.OttoTotalAmountComponent_description;
    public static final int primaryColor = R.styleable.OttoTotalAmountComponent_primaryColor;
    public static final int secondaryColor = R.styleable.OttoTotalAmountComponent_secondaryColor;
    public static final int accentColor = R.styleable.OttoTotalAmountComponent_accentColor;
    public static final int header = R.styleable.OttoTotalAmountComponent_header;
    public static final int footer = R.styleable.OttoTotalAmountComponent_footer;
    public static final int badge = R.styleable.OttoTotalAmountComponent_badge;
    public static final int note = R.styleable.OttoTotalAmountComponent_note;
    public static final int summary = R.styleable.OttoTotalAmountComponent_summary;
    public static final int suffix = R.styleable.OttoTotalAmountComponent_suffix;
    public static final int tag = R.styleable.OttoTotalAmountComponent_tag;
    public static final int extra = R.styleable.OttoTotalAmountComponent_extra;

    private AttributeIds() {
    }
}
