/*
 * A Parcelable with allowed, enabled and visible flags, the same shape as ManagedFeature.
 */
package app.auth3;

import android.os.Parcelable;

public interface OptionalFeature extends Parcelable {
    boolean isAllowed();

    boolean isEnabled();

    boolean isVisible();
}
