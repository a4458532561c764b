/*
 * The kinds of links, each tied to a fixed "#"-prefixed anchor string that getUrl returns.
 */
package app.accessibility;

public enum LinkType {
    READ_MORE("#ReadMoreLink"),
    GENERAL_TERMS("#GeneralTermsLink"),
    PAYMENT_TERMS("#PaymentTermsLink"),
    PRIVACY_TERMS("#PrivacyPolicyLink"),
    // Activation screen links
    TRANSACTION_FAILED("#TransactionFailedLink"),
    GET_PAID("#GetPaidLink"),
    INSTANT_DEPOSIT("#InstantDepositLink"),
    FAQ("#FaqLink"),
    // QR-code payment screen links
    Privacy("#PrivacyLink"),
    Support("#SupportLink"),
    Terms("#TermsLink"),
    Help("#HelpLink");

    /**
     * The anchor string given with each constant; it is fixed per constant and is non-null for
     * every constant listed here.
     */
    private final String url;

    LinkType(String str) {
        this.url = str;
    }

    public final String getUrl() {
        return this.url;
    }
}
