/*
 * A Parcelable that exposes three boolean flags: allowed, enabled and visible.
 */
package app.auth3;

import android.os.Parcelable;

public interface ManagedFeature extends Parcelable {
    boolean isAllowed();

    boolean isEnabled();

    boolean isVisible();
}
