/*
 * Re-exports the SelectControlComponent styleable array and its attribute indices as constants, so
 * code reading that styleable can refer to them through this class.
 */
package com.zalsavel.ui;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    /**
     * The array to pass to obtainStyledAttributes; each index below is a position in it and only
     * picks the right value from a TypedArray built from this array.
     */
    public static final int[] SelectControlComponent = R.styleable.SelectControlComponent;
    public static final int labelText = R.styleable.SelectControlComponent_labelText;
    public static final int enabled = R.styleable.SelectControlComponent_android_enabled;
    public static final int errorState = R.styleable.SelectControlComponent_errorState;
    public static final int checked = R.styleable.SelectControlComponent_android_checked;
    public static final int clickable = R.styleable.SelectControlComponent_android_clickable;
    public static final int defaultContentDescription = R.styleable.SelectControlComponent_defaultContentDescription;
    public static final int errorContentDescription = R.styleable.SelectControlComponent_errorContentDescription;

    private AttributeIds() {
    }
}
