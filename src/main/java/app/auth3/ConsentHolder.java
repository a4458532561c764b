/*
 * A Parcelable value that reports its OptInStatus through getConsent.
 */
package app.auth3;

import android.os.Parcelable;

/**
 * A Parcelable span whose start and end are boxed Longs, so either may be null.
 */
public interface ConsentHolder extends Parcelable {
    OptInStatus getConsent();
}
