package app.resources;

import app.payments.R;

/**
 * Compile-time constants: a changed value reaches callers only after recompilation.
 */
public final class LayoutIds {
    public static final int layoutId1 = 2131165298;

    public static final int layoutId2 = 2131165441;

    public static final int layoutId3 = 2131165442;

    public static final int layoutId4 = 2131165739;

    // Names under which the payment screens read their resources; each points at the resource in R.
    public static final int loading = R.layout.cardui_loading;
    public static final int tipping = R.layout.cardui_tipping;
    public static final int pairModeScene = R.layout.readers_pair_mode_scene;
    public static final int powerOnFragment = R.layout.readers_power_on_fragment;
    public static final int powerOnScene = R.layout.readers_power_on_scene;
}
