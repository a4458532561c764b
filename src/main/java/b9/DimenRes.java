/*
 * Static aliases of the list-item component's R.dimen ids, holding its horizontal and interactive
 * paddings, two minimum heights and three icon sizes. Each constant holds the R value it names.
 */
package b9;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class DimenRes {
    public static final int list_item_horizontal_padding = R.dimen.list_item_horizontal_padding;
    public static final int list_item_interactive_padding_top_down = R.dimen.list_item_interactive_padding_top_down;
    public static final int list_item_interactive_min_height = R.dimen.list_item_interactive_min_height;
    public static final int list_item_compact_min_height = R.dimen.list_item_compact_min_height;
    public static final int list_item_icon_size_small = R.dimen.list_item_icon_size_small;
    public static final int list_item_icon_size_medium = R.dimen.list_item_icon_size_medium;
    public static final int list_item_icon_size_large = R.dimen.list_item_icon_size_large;

    /**
     * Holds constants only and is never instantiated.
     */
    private DimenRes() {
    }
}
