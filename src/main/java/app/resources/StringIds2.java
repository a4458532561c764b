/*
 * Static copies of R.string ids, set once when the class is initialized. The readers_ strings come
 * first, then the cardui_ ones from MESSAGE on. Field names often differ from the resource names
 * they read, so trace a string by the R name on the right rather than by the field name.
 */
package app.resources;

import app.payments.R;

// Names under which the reader and payment screens read their strings; each points at the resource in R.
public final class StringIds2 {
    /**
     * These are two distinct resources: buyCardReaderLink reads readers_buy_card_reader_link and
     * buyReaderLink reads readers_buy_reader_link.
     */
    public static final int buyCardReaderLink = R.string.readers_buy_card_reader_link;
    public static final int buyReaderLink = R.string.readers_buy_reader_link;
    /**
     * The requirement fields pair a title with a description for each ordinal. The first ordinal
     * also has a button string and uses the plural Requirements in its field names.
     */
    public static final int fifthRequirementDescription = R.string.readers_requirement_fifth_description;
    public static final int fifthRequirementTitle = R.string.readers_requirement_fifth_title;
    public static final int firstRequirementButton = R.string.readers_requirement_first_button;
    public static final int firstRequirementsDescription = R.string.readers_requirement_first_description;
    public static final int firstRequirementsTitle = R.string.readers_requirement_first_title;
    public static final int fourthRequirementDescription = R.string.readers_requirement_fourth_description;
    public static final int fourthRequirementTitle = R.string.readers_requirement_fourth_title;
    /**
     * levelPercentFormat and levelPercentSuffix are separate resources; this one reads the format
     * entry.
     */
    public static final int levelPercentFormat = R.string.readers_level_percent_format;
    public static final int levelPercentSuffix = R.string.readers_level_percent_suffix;
    /**
     * Same field name as DrawableIds2.levelRanged, but this one is a string id.
     */
    public static final int levelRanged = R.string.readers_level_ranged;
    public static final int pairingCodeRejected = R.string.readers_pairing_code_rejected;
    public static final int pairingCodeTimeout = R.string.readers_pairing_code_timeout;
    public static final int pairingFailed = R.string.readers_pairing_failed;
    public static final int pairingSucceeded = R.string.readers_pairing_succeeded;
    public static final int readerItemLabel = R.string.readers_reader_item_label;
    public static final int readerOrdered = R.string.readers_reader_ordered;
    public static final int readerPaired = R.string.readers_reader_paired;
    public static final int readerUnpaired = R.string.readers_reader_unpaired;
    /**
     * From here to reader_update_percent, the snake_case field names match their resource names
     * except that the readers_ prefix loses its s.
     */
    public static final int reader_forget_message = R.string.readers_forget_message;
    public static final int reader_forget_title = R.string.readers_forget_title;
    public static final int reader_info_bootloader_version = R.string.readers_info_bootloader_version;
    public static final int reader_info_hardware_version = R.string.readers_info_hardware_version;
    public static final int reader_info_model = R.string.readers_info_model;
    public static final int reader_info_serial_number = R.string.readers_info_serial_number;
    public static final int reader_info_software_version = R.string.readers_info_software_version;
    public static final int reader_name_datecs_touch_v1 = R.string.readers_name_datecs_touch_v1;
    public static final int reader_name_prefix = R.string.readers_name_prefix;
    public static final int reader_update_installing = R.string.readers_update_installing;
    public static final int reader_update_message = R.string.readers_update_message;
    public static final int reader_update_percent = R.string.readers_update_percent;
    public static final int supportLink = R.string.readers_support_link;
    public static final int supportLinkDatecsV2 = R.string.readers_support_link_datecs_v2;
    public static final int supportTitle = R.string.readers_support_title;
    public static final int thirdRequirementDescription = R.string.readers_requirement_third_description;
    public static final int thirdRequirementTitle = R.string.readers_requirement_third_title;
    /**
     * The cancel-payment texts: NEGATIVE reads cardui_cancel_payment_continue and POSITIVE reads
     * cardui_cancel_payment_confirm, so swapping them swaps the two labels.
     */
    public static final int MESSAGE = R.string.cardui_cancel_payment_message;
    public static final int NEGATIVE = R.string.cardui_cancel_payment_continue;
    public static final int POSITIVE = R.string.cardui_cancel_payment_confirm;
    public static final int authenticationDescription = R.string.cardui_authentication_description;
    public static final int authenticationTitle = R.string.cardui_authentication_title;
    public static final int cardReaderAnnouncement = R.string.cardui_card_reader_announcement;
    /**
     * Two pairs of PIN texts follow, one read by the pinOnPhone fields and one by the pinSdk
     * fields, each with a title and a description.
     */
    public static final int pinOnPhoneDescription = R.string.cardui_pin_on_phone_description;
    public static final int pinOnPhoneTitle = R.string.cardui_pin_on_phone_title;
    public static final int pinSdkDescription = R.string.cardui_pin_sdk_description;
    public static final int pinSdkTitle = R.string.cardui_pin_sdk_title;
    /**
     * signatureAnnouncement, like cardReaderAnnouncement, is a separate resource from the
     * signature title and description.
     */
    public static final int signatureAnnouncement = R.string.cardui_signature_announcement;
    public static final int signatureDescription = R.string.cardui_signature_description;
    public static final int signatureFileAction = R.string.cardui_signature_file_action;
    public static final int signatureTitle = R.string.cardui_signature_title;

    /**
     * Private, so no instance can be made from outside the class.
     */
    private StringIds2() {
    }
}
