/*
 * True when the account's merchant feature list contains the given capability string.
 */
package app.payment;

import app.auth3.Account;

public final class CapabilityCheckKt {

    public static final boolean supports(Account account, String cap) {
        return account.getUserInfo().getMerchant().getFeatures().contains(cap);
    }
}
