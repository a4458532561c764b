/*
 * A marker that extends Parcelable and declares no members of its own.
 */
package app.auth3;

import android.os.Parcelable;

public interface Placeholder extends Parcelable {
}
