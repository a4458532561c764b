package app.resources;

import app.payments.R;

// Names under which the payment screens read their drawables; each points at the resource in R.
public final class DrawableIds2 {
    public static final int iconAnimation = R.drawable.cardui_icon_animation;
    public static final int pinImage = R.drawable.cardui_pin_image;
    public static final int signatureBackground = R.drawable.cardui_signature_background;
    public static final int signatureImage = R.drawable.cardui_signature_image;

    private DrawableIds2() {
    }
}
