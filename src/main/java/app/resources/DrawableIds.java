/*
 * Gathers drawable id constants: two literal ints, followed by named fields that each copy an
 * entry from the payments R class. Besides drawables, the class also keeps two animator ids.
 */
package app.resources;

import app.payments.R;

public final class DrawableIds {
    public static final int drawableId1 = 2130837536;

    public static final int drawableId2 = 2130837537;

    // Names under which the payment screens read their resources; each points at the resource in R.
    public static final int backgroundDefault = R.drawable.cardui_background_default;
    public static final int backgroundHighlight = R.drawable.cardui_background_highlight;
    public static final int progressAnimation = R.drawable.cardui_progress_animation;
    public static final int bluetoothIcon = R.drawable.readers_bluetooth_icon;
    public static final int drawableIdOverlay = R.drawable.readers_overlay_animation;
    public static final int drawableIdPowerOn = R.drawable.readers_power_on_animation;
    /**
     * Both this field and the next read the same readers_fade_in animator, as does
     * AnimatorIds.overlayAnimator, so a change to that resource affects all three.
     */
    public static final int readerConfirmAnimator = R.animator.readers_fade_in;
    public static final int readerOverlayAnimator = R.animator.readers_fade_in;
}
