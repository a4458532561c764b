package app.auth3;

import android.os.Parcelable;

public interface Account extends Parcelable {
    String getCurrency();

    String getLabel();

    /**
     * Currency is a plain String here, while TaxConfig keys rates by CurrencyCode.
     */
    TaxConfig getTaxConfig();

    UserInfo getVatPolicy();
}
