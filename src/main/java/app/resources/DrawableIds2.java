/*
 * Holds int ids copied from R.drawable into static fields, set once when the class is initialized,
 * so screens read these fields instead of R directly. The readers_ drawables come first, then the
 * cardui_ ones.
 */
package app.resources;

import app.payments.R;

// Names under which the reader and payment screens read their drawables; each points at the resource in R.
public final class DrawableIds2 {
    public static final int badgeAnimation = R.drawable.readers_badge_animation;
    public static final int levelAbove0 = R.drawable.readers_level_above_0;
    public static final int levelAbove10 = R.drawable.readers_level_above_10;
    public static final int levelAbove25 = R.drawable.readers_level_above_25;
    public static final int levelAbove85 = R.drawable.readers_level_above_85;
    /**
     * Not the same id as StringIds2.levelRanged. Despite the shared field name, that one reads
     * R.string and this one reads R.drawable.
     */
    public static final int levelRanged = R.drawable.readers_level_ranged;
    public static final int levelZero = R.drawable.readers_level_zero;
    public static final int pairedReadersAnimation = R.drawable.readers_paired_readers_animation;
    public static final int readerConfirm = R.drawable.readers_reader_confirm;
    public static final int readerOverlayBlack = R.drawable.readers_reader_overlay_black;
    public static final int readerOverlayDefault = R.drawable.readers_reader_overlay_default;
    public static final int readerOverlayOcean = R.drawable.readers_reader_overlay_ocean;
    public static final int reader_loading = R.drawable.readers_reader_loading;
    /**
     * The Pair suffix appears only in the field names. The resources are
     * readers_requirement_image_first and readers_requirement_image_second.
     */
    public static final int requirementImageFirstPair = R.drawable.readers_requirement_image_first;
    public static final int requirementImageSecondPair = R.drawable.readers_requirement_image_second;
    public static final int statusFailure = R.drawable.readers_status_failure;
    public static final int statusSuccess = R.drawable.readers_status_success;
    /**
     * This is a drawable id. LayoutIds2.fragmentIconAnimation reads a layout with the same
     * resource name, which R keeps under a separate type.
     */
    public static final int iconAnimation = R.drawable.cardui_icon_animation;
    public static final int pinImage = R.drawable.cardui_pin_image;
    public static final int signatureBackground = R.drawable.cardui_signature_background;
    public static final int signatureImage = R.drawable.cardui_signature_image;

    /**
     * Private, so no instance can be made from outside the class.
     */
    private DrawableIds2() {
    }
}
