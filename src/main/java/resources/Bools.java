package resources;

import app.payments.R;

// Names under which the code reads these resources; each points at the resource in R.
public final class Bools {
    public static final int lockPortrait = R.bool.lockPortrait;

    private Bools() {
    }
}
