/*
 * A Parcelable that reports which ApiVersion it belongs to.
 */
package app.auth3;

import android.os.Parcelable;

public interface Versioned extends Parcelable {
    ApiVersion getVersion();
}
