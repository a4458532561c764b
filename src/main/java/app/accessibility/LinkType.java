package app.accessibility;

/**
 * Each constant carries a fixed tag starting with '#' that getUrl returns unchanged.
 */
public enum LinkType {
    READ_MORE("#ReadMoreLink"),
    GENERAL_TERMS("#GeneralTermsLink"),
    PAYMENT_TERMS("#PaymentTermsLink"),
    PRIVACY_TERMS("#PrivacyPolicyLink");

    private final String url;

    LinkType(String str) {
        this.url = str;
    }

    public final String getUrl() {
        return this.url;
    }
}
