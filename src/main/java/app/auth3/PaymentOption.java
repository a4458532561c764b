package app.auth3;

import android.os.Parcelable;

/**
 * Allowed, enabled and visible are reported separately by each implementation.
 */
public interface PaymentOption extends Parcelable {
    boolean isAllowed();

    boolean isEnabled();

    boolean isVisible();
}
