package app.resources;

import app.payments.R;

// Names under which the reader screens read their layouts; each points at the layout in R.
public final class LayoutIds2 {
    public static final int item_reader_detail = R.layout.item_reader_detail;
    public static final int item_reader_presentation = R.layout.item_reader_presentation;
    public static final int item_reader_updating = R.layout.item_reader_updating;

    private LayoutIds2() {
    }
}
