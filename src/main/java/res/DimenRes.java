package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class DimenRes {
    public static final int text_field_message_padding_top = R.dimen.text_field_message_padding_top;

    private DimenRes() {
    }
}
