/*
 * Holds color id constants: two literal ints and two entries copied from the payments R class for
 * reader update states.
 */
package app.resources;

public final class ColorIds {
    public static final int colorId1 = 2131034122;

    public static final int colorId2 = 2131034123;
    public static final int reader_update_pending = app.payments.R.color.readers_update_pending;
    public static final int reader_update_progress = app.payments.R.color.readers_update_progress;
}
