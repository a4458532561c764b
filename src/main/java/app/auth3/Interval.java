package app.auth3;

import android.os.Parcelable;

public interface Interval extends Parcelable {
    /**
     * Boxed Long bounds admit null; check for it before unboxing either end.
     */
    Long getEnd();

    Long getStart();
}
