package app.resources;

import app.payments.R;

// Names under which the payment screens read their transitions; each points at the resource in R.
public final class TransitionRes {
    public static final int errorTransition = R.transition.cardui_error_transition;
    public static final int tippingTransition = R.transition.cardui_tipping_transition;

    private TransitionRes() {
    }
}
