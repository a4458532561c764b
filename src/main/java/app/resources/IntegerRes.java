package app.resources;

import app.payments.R;

// Names under which the reader screens read their integers; each points at the resource in R.
public final class IntegerRes {
    public static final int animationDuration = R.integer.readers_animation_duration;
    public static final int statusDismissDelay = R.integer.readers_status_dismiss_delay;

    private IntegerRes() {
    }
}
