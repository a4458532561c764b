/*
 * Holds one shared ResourceIdHolder built from the title theme attribute when the class loads, and
 * hands out that same instance every time.
 */
package app.theme;

import app.accessibility.ResourceIdHolder;
import resources.ThemeAttrs;

public final class DefaultStyle {
    private static final ResourceIdHolder DEFAULT = new ResourceIdHolder(ThemeAttrs.title);

    public static final ResourceIdHolder getDefault() {
        return DEFAULT;
    }
}
