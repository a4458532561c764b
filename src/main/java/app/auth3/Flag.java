package app.auth3;

import android.os.Parcelable;

public interface Flag extends Parcelable {
    /**
     * Carries only the allowed state; there are no enabled or visible flags.
     */
    boolean isAllowed();
}
