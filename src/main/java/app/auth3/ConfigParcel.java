/*
 * Marks a type as Parcelable while adding no members of its own.
 */
package app.auth3;

import android.os.Parcelable;

public interface ConfigParcel extends Parcelable {
}
