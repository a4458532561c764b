/*
 * Reports whether the configuration's font scale is strictly above 1.0, so exactly 1.0 counts as
 * normal.
 */
package app.textscale;

import android.content.Context;

public final class FontScale {

    public static final boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale > 1.0F;
    }
}
