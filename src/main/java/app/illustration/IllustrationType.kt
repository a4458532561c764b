/*
 * Maps stored integer ids to illustration drawables, with CERTIFICATES as the fallback for any id
 * that matches no entry.
 */
package app.illustration

import app.resources.Drawable2

/**
 * Ids run 0 to 40 in declaration order, so each id equals the ordinal. fromId still matches on the
 * explicit id, so reordering entries keeps stored ids resolving as long as each id stays
 * unchanged.
 */
enum class IllustrationType(val id: Int, val resId: Int) {
    /**
     * Id 0 is also the default type in IllustrationAttrs and the fallback of fromId, so a missing
     * or unknown attribute renders this drawable.
     */
    CERTIFICATES(0, Drawable2.certificates),
    UPDATING_THE_APP(1, Drawable2.updatingTheApp),
    FOOD_AND_DRINK_SUSHI(2, Drawable2.foodAndDrinkSushi),
    OPTIONS_GROUPS(3, Drawable2.optionsGroups),
    KEY_IN_PAYMENT(4, Drawable2.keyInPayment),
    SAVED_CART(5, Drawable2.savedCart),
    TAP_ON_PHONE(6, Drawable2.tapOnPhone),
    ADD_CUSTOMER(7, Drawable2.addCustomer),
    ALIPAY_WHATS_NEW(8, Drawable2.alipayWhatsNew),
    ACCOUNT_SETTINGS(9, Drawable2.accountSettings),
    ALL_PAYMENTS_IN_ONE_PLACE(10, Drawable2.allPaymentsInOnePlace),
    BLUETOOTH_PERMISSIONS(11, Drawable2.bluetoothPermissions),
    BLUETOOTH_PERMISSIONS_LOCATION(12, Drawable2.bluetoothPermissionsLocation),
    BUILD_A_WEBSHOP(13, Drawable2.buildAWebshop),
    CASH_REGISTER(14, Drawable2.cashRegister),
    CLOUD_UPLOAD(15, Drawable2.cloudUpload),
    EMPTY_STATE_ONE(16, Drawable2.emptyStateOne),
    EMPTY_STATE_TWO(17, Drawable2.emptyStateTwo),
    FINANCE(18, Drawable2.finance),
    GENERIC_ERROR(19, Drawable2.genericError),
    HARDWARE_INSTRUCTIONS(20, Drawable2.hardwareInstructions),
    HOUSE(21, Drawable2.house),
    IDENTITY_CARD(22, Drawable2.identityCard),
    INVENTORY_MANAGEMENT(23, Drawable2.inventoryManagement),
    INVOICING_LESS_ADMIN(24, Drawable2.invoicingLessAdmin),
    INVOICING_SEND(25, Drawable2.invoicingSend),
    JETPACK(26, Drawable2.jetpack),
    KLARNA_ZETTLE_ONE(27, Drawable2.klarnaZettleOne),
    KLARNA_ZETTLE_TWO(28, Drawable2.klarnaZettleTwo),
    KLARNA_ZETTLE_THREE(29, Drawable2.klarnaZettleThree),
    LOYAL_CUSTOMER(30, Drawable2.loyalCustomer),
    MONEY_HAND(31, Drawable2.moneyHand),
    PAYMENT_LINKS(32, Drawable2.paymentLinks),
    PRODUCT_LIBRARY(33, Drawable2.productLibrary),
    REDEEM_GIFT_CARD(34, Drawable2.redeemGiftCard),
    REDEEM_GIFT_CARD_HAND(35, Drawable2.redeemGiftCardHand),
    REPEAT_PAYMENTS(36, Drawable2.repeatPayments),
    SET_UP_CASH_DRAWER(37, Drawable2.setUpCashDrawer),
    TIMER_HAND(38, Drawable2.timerHand),
    TIPPING(39, Drawable2.tipping),
    /**
     * 40 is the highest id; 41 or any negative id falls back to CERTIFICATES.
     */
    DARK_MODE(40, Drawable2.darkMode);

    companion object {
        /**
         * Allocates a fresh values array and scans it linearly on each call. If two entries ever
         * shared an id, the first declared would win. For example, fromId(12) gives
         * BLUETOOTH_PERMISSIONS_LOCATION, and fromId(99) gives CERTIFICATES.
         */
        fun fromId(id: Int): IllustrationType =
            IllustrationType.values().find {
                it.id == id
            } ?: IllustrationType.CERTIFICATES
    }
}
