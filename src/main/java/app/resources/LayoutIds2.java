package app.resources;

import app.payments.R;

// Names under which the payment screens read their layouts; each points at the resource in R.
public final class LayoutIds2 {
    public static final int cardReaderFragment = R.layout.cardui_card_reader;
    public static final int fragmentAuthentication = R.layout.cardui_authentication;
    public static final int fragmentIconAnimation = R.layout.cardui_icon_animation;
    public static final int fragmentSignature = R.layout.cardui_signature;

    private LayoutIds2() {
    }
}
