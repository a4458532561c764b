/*
 * Re-exports the OttoPresentationAreaComponent attribute indices as constants: the result style,
 * four layout margins and four paddings.
 */
package designsystem;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    /**
     * An index into R.styleable.OttoPresentationAreaComponent, so it only picks the right value
     * from a TypedArray built from that array.
     */
    public static final int presentationAreaComponent_resultStyle = R.styleable.OttoPresentationAreaComponent_resultStyle;
    /**
     * The margins are read through the component's own styleable, so a TypedArray from that array
     * also holds these layout attributes.
     */
    public static final int presentationAreaComponent_layout_marginStart = R.styleable.OttoPresentationAreaComponent_android_layout_marginStart;
    public static final int presentationAreaComponent_layout_marginEnd = R.styleable.OttoPresentationAreaComponent_android_layout_marginEnd;
    public static final int presentationAreaComponent_layout_marginTop = R.styleable.OttoPresentationAreaComponent_android_layout_marginTop;
    public static final int presentationAreaComponent_layout_marginBottom = R.styleable.OttoPresentationAreaComponent_android_layout_marginBottom;
    /**
     * The padding constants follow a different naming pattern from the margin ones above.
     */
    public static final int presentationAreaComponent_android_paddingStart = R.styleable.OttoPresentationAreaComponent_android_paddingStart;
    public static final int presentationAreaComponent_android_paddingEnd = R.styleable.OttoPresentationAreaComponent_android_paddingEnd;
    public static final int presentationAreaComponent_android_paddingTop = R.styleable.OttoPresentationAreaComponent_android_paddingTop;
    public static final int presentationAreaComponent_android_paddingBottom = R.styleable.OttoPresentationAreaComponent_android_paddingBottom;

    private AttributeIds() {
    }
}
