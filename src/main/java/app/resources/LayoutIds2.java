/*
 * Static copies of R.layout ids, set once when the class is initialized, so screens name their
 * layouts through this class.
 */
package app.resources;

import app.payments.R;

// Names under which the reader and payment screens read their layouts; each points at the layout in R.
public final class LayoutIds2 {
    /**
     * The item_reader_ fields keep their layout names. Most other fields are renamed, so trace a
     * field by the R name it reads.
     */
    public static final int item_reader_detail = R.layout.item_reader_detail;
    public static final int item_reader_presentation = R.layout.item_reader_presentation;
    public static final int item_reader_updating = R.layout.item_reader_updating;
    public static final int layoutButton = R.layout.reader_list_button;
    public static final int layoutHeader = R.layout.reader_list_header;
    public static final int layoutItem = R.layout.reader_list_item;
    public static final int layoutOption = R.layout.reader_option;
    public static final int layoutOptionHeader = R.layout.reader_option_header;
    /**
     * The cardui_ layouts start here. The readers_ layouts follow from fragmentReaderList on.
     */
    public static final int cardReaderFragment = R.layout.cardui_card_reader;
    public static final int fragmentAuthentication = R.layout.cardui_authentication;
    /**
     * This is the layout counterpart of the cardui_icon_animation drawable read by
     * DrawableIds2.iconAnimation. R keeps the two under different types.
     */
    public static final int fragmentIconAnimation = R.layout.cardui_icon_animation;
    public static final int fragmentSignature = R.layout.cardui_signature;
    public static final int fragmentReaderList = R.layout.readers_reader_list_fragment;
    public static final int fragmentReaderStatus = R.layout.readers_status_fragment;
    public static final int fragment_reader_info = R.layout.readers_info_fragment;
    public static final int introFragment = R.layout.readers_intro_fragment;
    public static final int itemListFragment = R.layout.readers_item_list_fragment;
    public static final int readerCodeFragment = R.layout.readers_code_fragment;
    public static final int readerStepsFragment = R.layout.readers_steps_fragment;
    public static final int supportFragment = R.layout.readers_support_fragment;

    /**
     * Private, so no instance can be made from outside the class.
     */
    private LayoutIds2() {
    }
}
