package app.auth3;

import android.os.Parcelable;

public interface SettingsBundle extends Parcelable {
    /**
     * Groups one Flag, one ManagedFeature and one OptionalFeature to parcel together.
     */
    Flag getFlag();

    ManagedFeature getManaged();

    OptionalFeature getOptional();
}
