package app.auth3;

import android.os.Parcelable;

import java.util.Map;
import java.util.Set;

public interface TaxConfig extends Parcelable {
    /**
     * Rates keyed first by CurrencyCode, then by a string key, to intervals.
     */
    Map<CurrencyCode, Map<String, Interval>> getRates();

    Set<String> getCountries();
}
