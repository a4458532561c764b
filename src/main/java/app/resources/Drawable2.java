/*
 * Holds only int constants, each the resource id of one illustration drawable, so callers can read
 * them by these names instead of through R.
 */
package app.resources;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class Drawable2 {
    /**
     * The values are resource ids assigned by the build and can change from one build to the next,
     * so pass them to resource lookups at run time rather than persisting them.
     */
    public static final int certificates = R.drawable.ui_illustration_certificates;
    public static final int updatingTheApp = R.drawable.ui_illustration_updating_the_app;
    public static final int foodAndDrinkSushi = R.drawable.ui_illustration_food_and_drink_sushi;
    public static final int optionsGroups = R.drawable.ui_illustration_options_groups;
    public static final int keyInPayment = R.drawable.ui_illustration_key_in_payment;
    public static final int savedCart = R.drawable.ui_illustration_saved_cart;
    public static final int tapOnPhone = R.drawable.ui_illustration_tap_on_phone;
    public static final int addCustomer = R.drawable.ui_illustration_add_customer;
    public static final int alipayWhatsNew = R.drawable.ui_illustration_alipay_whats_new;
    public static final int accountSettings = R.drawable.ui_illustration_account_settings;
    public static final int allPaymentsInOnePlace = R.drawable.ui_illustration_all_payments_in_one_place;
    public static final int bluetoothPermissions = R.drawable.ui_illustration_bluetooth_permissions;
    public static final int bluetoothPermissionsLocation = R.drawable.ui_illustration_bluetooth_permissions_location;
    public static final int buildAWebshop = R.drawable.ui_illustration_build_a_webshop;
    public static final int cashRegister = R.drawable.ui_illustration_cash_register;
    public static final int cloudUpload = R.drawable.ui_illustration_cloud_upload;
    public static final int emptyStateOne = R.drawable.ui_illustration_empty_state_one;
    public static final int emptyStateTwo = R.drawable.ui_illustration_empty_state_two;
    public static final int finance = R.drawable.ui_illustration_finance;
    public static final int genericError = R.drawable.ui_illustration_generic_error;
    public static final int hardwareInstructions = R.drawable.ui_illustration_hardware_instructions;
    public static final int house = R.drawable.ui_illustration_house;
    public static final int identityCard = R.drawable.ui_illustration_identity_card;
    public static final int inventoryManagement = R.drawable.ui_illustration_inventory_management;
    public static final int invoicingLessAdmin = R.drawable.ui_illustration_invoicing_less_admin;
    public static final int invoicingSend = R.drawable.ui_illustration_invoicing_send;
    public static final int jetpack = R.drawable.ui_illustration_jetpack;
    public static final int klarnaZettleOne = R.drawable.ui_illustration_klarna_zettle_one;
    public static final int klarnaZettleTwo = R.drawable.ui_illustration_klarna_zettle_two;
    public static final int klarnaZettleThree = R.drawable.ui_illustration_klarna_zettle_three;
    public static final int loyalCustomer = R.drawable.ui_illustration_loyal_customer;
    public static final int moneyHand = R.drawable.ui_illustration_money_hand;
    public static final int paymentLinks = R.drawable.ui_illustration_payment_links;
    public static final int productLibrary = R.drawable.ui_illustration_product_library;
    public static final int redeemGiftCard = R.drawable.ui_illustration_redeem_gift_card;
    public static final int redeemGiftCardHand = R.drawable.ui_illustration_redeem_gift_card_hand;
    public static final int repeatPayments = R.drawable.ui_illustration_repeat_payments;
    public static final int setUpCashDrawer = R.drawable.ui_illustration_set_up_cash_drawer;
    public static final int timerHand = R.drawable.ui_illustration_timer_hand;
    public static final int tipping = R.drawable.ui_illustration_tipping;
    public static final int darkMode = R.drawable.ui_illustration_dark_mode;

    /**
     * The private, empty constructor keeps the class from being instantiated, so only its static
     * fields are used.
     */
    private Drawable2() {
    }
}
