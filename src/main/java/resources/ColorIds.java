package resources;

import app.payments.R;

// Names under which the reader list reads its text colours; each points at the resource in R.
public final class ColorIds {
    public static final int notPairedText = R.color.readers_not_paired_text;
    public static final int pairedText = R.color.readers_paired_text;

    private ColorIds() {
    }
}
