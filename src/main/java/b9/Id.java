/*
 * Static aliases of the R.id view ids in the list-item component's layout. The leading side has an
 * icon, a single text, and a primary/secondary text group. The trailing side has the same text
 * group and an icon. Each constant holds the R value it names.
 */
package b9;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class Id {
    /**
     * Leading side: the outer container, the icon, the single text, then the primary/secondary
     * group with its containers and texts.
     */
    public static final int list_item_leading_container = R.id.list_item_leading_container;
    public static final int list_item_leading_icon_imageview = R.id.list_item_leading_icon_imageview;
    public static final int list_item_leading_text_textview = R.id.list_item_leading_text_textview;
    public static final int list_item_leading_primary_secondary_container = R.id.list_item_leading_primary_secondary_container;
    public static final int list_item_leading_primary_container = R.id.list_item_leading_primary_container;
    public static final int list_item_leading_secondary_container = R.id.list_item_leading_secondary_container;
    public static final int list_item_leading_primary_text_textview = R.id.list_item_leading_primary_text_textview;
    public static final int list_item_leading_secondary_text_textview = R.id.list_item_leading_secondary_text_textview;
    /**
     * The trailing side mirrors the leading group, with its icon last and no single-text view.
     */
    public static final int list_item_trailing_primary_secondary_container = R.id.list_item_trailing_primary_secondary_container;
    public static final int list_item_trailing_primary_container = R.id.list_item_trailing_primary_container;
    public static final int list_item_trailing_secondary_container = R.id.list_item_trailing_secondary_container;
    public static final int list_item_trailing_primary_text_textview = R.id.list_item_trailing_primary_text_textview;
    public static final int list_item_trailing_secondary_text_textview = R.id.list_item_trailing_secondary_text_textview;
    public static final int list_item_trailing_icon_imageview = R.id.list_item_trailing_icon_imageview;

    /**
     * Not instantiable; only the constants are read.
     */
    private Id() {
    }
}
