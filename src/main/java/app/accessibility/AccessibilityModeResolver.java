/*
 * Picks the screen mode for a context in one static call, from three device conditions.
 */
package app.accessibility;

import android.content.Context;

import app.textscale.FontScale;
import app.view.AccessibilityHelper;

import resources.Bools;

public final class AccessibilityModeResolver {

    public static final AccessibilityMode resolveMode(Context context) {
        boolean lockPortrait = context.getResources().getBoolean(Bools.lockPortrait);
        boolean isEnabled = AccessibilityHelper.isEnabled(context);
        boolean isFontScale = FontScale.isLargeFontScale(context);

        // All three conditions must hold for Default: portrait lock on, the helper reporting not
        // enabled, and fontScale at most 1.0. If any one fails, for example a fontScale of 1.15,
        // the result is Accessibility.
        boolean isDefaultMode = lockPortrait && !isEnabled && !isFontScale;
        return isDefaultMode
                ? AccessibilityMode.Default
                : AccessibilityMode.Accessibility;
    }
}
