package resources;

import app.payments.R;

// Names under which the reader screens read their raw resources; each points at the resource in R.
public final class RawIds {
    public static final int introVideo = R.raw.readers_intro;

    private RawIds() {
    }
}
