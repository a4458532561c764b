/*
 * A Parcelable with allowed and enabled flags, without the visible flag.
 */
package app.auth3;

import android.os.Parcelable;

public interface ToggleFeature extends Parcelable {
    boolean isAllowed();

    boolean isEnabled();
}
