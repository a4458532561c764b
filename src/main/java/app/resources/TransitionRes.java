/*
 * Static copies of R.transition ids, set once when the class is initialized. Twelve readers_
 * transitions come first, then two cardui_ ones.
 */
package app.resources;

import app.payments.R;

// Names under which the reader and payment screens read their transitions; each points at the resource in R.
public final class TransitionRes {
    public static final int connecting = R.transition.readers_connecting;
    public static final int enter = R.transition.readers_enter;
    public static final int exit = R.transition.readers_exit;
    public static final int finalizing = R.transition.readers_finalizing;
    /**
     * Reads its own resource, readers_finalizing_reverse, which is separate from finalizing.
     */
    public static final int finalizingReverse = R.transition.readers_finalizing_reverse;
    public static final int pairModeTransition = R.transition.readers_pair_mode;
    public static final int powerOnTransition = R.transition.readers_power_on;
    /**
     * sharedElementEnter, sharedEnter and sharedEnterFromScan each read a different resource.
     */
    public static final int sharedElementEnter = R.transition.readers_shared_element_enter;
    public static final int sharedEnter = R.transition.readers_shared_enter;
    public static final int sharedEnterFromScan = R.transition.readers_shared_enter_from_scan;
    public static final int statusEnter = R.transition.readers_status_enter;
    public static final int stopAdvertise = R.transition.readers_stop_advertise;
    /**
     * Only this field and tippingTransition read cardui_ transitions.
     */
    public static final int errorTransition = R.transition.cardui_error_transition;
    public static final int tippingTransition = R.transition.cardui_tipping_transition;

    /**
     * Private, so no instance can be made from outside the class.
     */
    private TransitionRes() {
    }
}
