/*
 * Each int[] is an attribute set to pass to obtainStyledAttributes, and each int beside it is an
 * index into the resulting TypedArray. An index must be used with the array of its own group.
 */
package app.resources;

import app.payments.R;

// Names under which the transitions (com.zalsavel.payments.android.ui.transition) read their attributes; each points at R.
public final class TransitionStyleables {
    public static final int[] CHANGE_BOUNDS_BY_TARGET = R.styleable.ChangeBoundsByTarget;
    public static final int CHANGE_BOUNDS_BY_TARGET_END = R.styleable.ChangeBoundsByTarget_endTarget;
    public static final int CHANGE_BOUNDS_BY_TARGET_START = R.styleable.ChangeBoundsByTarget_startTarget;
    public static final int[] SCALE = R.styleable.Scale;
    public static final int SCALE_END = R.styleable.Scale_endScale;
    public static final int SCALE_START = R.styleable.Scale_startScale;
    public static final int[] SLIDE_IN_OUT = R.styleable.SlideInOut;
    /**
     * END is the slideOutEdge index and START is the slideInEdge index.
     */
    public static final int SLIDE_IN_OUT_END = R.styleable.SlideInOut_slideOutEdge;
    public static final int SLIDE_IN_OUT_START = R.styleable.SlideInOut_slideInEdge;
    public static final int[] slideIn = R.styleable.SlideIn;
    /**
     * slideInDistance indexes the SlideIn array, not SLIDE_IN_OUT.
     */
    public static final int slideInDistance = R.styleable.SlideIn_slideDistance;

    private TransitionStyleables() {
    }
}
