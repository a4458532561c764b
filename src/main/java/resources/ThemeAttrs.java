/*
 * Gathers theme attribute ids. Each one names an attribute that is resolved against the current
 * theme, so the value behind it depends on the theme in use.
 */
package resources;

import app.payments.R;

// Names under which the code reads these resources; each points at the resource in R.
public final class ThemeAttrs {
    public static final int title = R.attr.title;
    public static final int font = R.attr.font;
    public static final int primaryColor = R.attr.primaryColor;
    /**
     * Several names drop the attribute's theme prefix: textColor is themeTextColor, button is
     * themeButton, and the same holds for several fields below.
     */
    public static final int textColor = R.attr.themeTextColor;
    public static final int button = R.attr.themeButton;
    public static final int background = R.attr.background;
    public static final int dividerColor = R.attr.themeDividerColor;
    public static final int icon = R.attr.icon;
    public static final int accentColor = R.attr.accentColor;
    public static final int surface = R.attr.themeSurface;
    public static final int hint = R.attr.hint;
    public static final int errorColor = R.attr.themeErrorColor;
    public static final int mode = R.attr.themeMode;
    public static final int darkStyle = R.attr.themeDarkStyle;
    public static final int lightStyle = R.attr.themeLightStyle;

    private ThemeAttrs() {
    }
}
