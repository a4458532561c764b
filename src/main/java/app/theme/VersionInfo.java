/*
 * Exposes a version name that is the toString() of a PaymentMethod singleton, computed once when
 * the class loads.
 */
package app.theme;

import payments.model.PaymentMethod;

public final class VersionInfo {
    private static final String versionName = PaymentMethod.Venmo.INSTANCE.toString();

    public static final String getVersionName() {
        return versionName;
    }
}
