package app.resources;

import app.payments.R;

// Names under which the payment screens read their strings; each points at the resource in R.
public final class StringIds2 {
    public static final int MESSAGE = R.string.cardui_cancel_payment_message;
    public static final int NEGATIVE = R.string.cardui_cancel_payment_continue;
    public static final int POSITIVE = R.string.cardui_cancel_payment_confirm;
    public static final int authenticationDescription = R.string.cardui_authentication_description;
    public static final int authenticationTitle = R.string.cardui_authentication_title;
    public static final int cardReaderAnnouncement = R.string.cardui_card_reader_announcement;
    public static final int pinOnPhoneDescription = R.string.cardui_pin_on_phone_description;
    public static final int pinOnPhoneTitle = R.string.cardui_pin_on_phone_title;
    public static final int pinSdkDescription = R.string.cardui_pin_sdk_description;
    public static final int pinSdkTitle = R.string.cardui_pin_sdk_title;
    public static final int signatureAnnouncement = R.string.cardui_signature_announcement;
    public static final int signatureDescription = R.string.cardui_signature_description;
    public static final int signatureFileAction = R.string.cardui_signature_file_action;
    public static final int signatureTitle = R.string.cardui_signature_title;

    private StringIds2() {
    }
}
