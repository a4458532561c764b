package app.auth3;

import android.os.Parcelable;

/**
 * Same three booleans as ManagedFeature and OptionalFeature, under a separate type.
 */
public interface FeatureGate extends Parcelable {
    boolean isAllowed();

    boolean isEnabled();

    boolean isVisible();
}
