/*
 * Singleton ModeProvider that answers each query with a fixed theme attribute id read from
 * ThemeAttrs when the class loads. No getter computes anything at call time, and getLogoRes always
 * returns null because no logo is set. getDarkStyleRes and getLightStyleRes are the only getters
 * that do not override ModeProvider, so callers reach them only through the concrete INSTANCE.
 */
package app.theme;

import app.accessibility.ModeProvider;
import resources.ThemeAttrs;

public final class ThemeResources implements ModeProvider {
    /**
     * Boxed so it can be null, which is how this provider reports that it has no logo.
     */
    private static final Integer logoRes = null;
    /**
     * The constructor is private and empty, so this is the only instance, and declaring it before
     * the int fields has no effect on what the getters return.
     */
    public static final ThemeResources INSTANCE = new ThemeResources();
    private static final int titleRes = ThemeAttrs.title;
    private static final int fontRes = ThemeAttrs.font;
    private static final int primaryColor = ThemeAttrs.primaryColor;
    private static final int textColor = ThemeAttrs.textColor;
    private static final int buttonRes = ThemeAttrs.button;
    private static final int backgroundRes = ThemeAttrs.background;
    private static final int dividerColor = ThemeAttrs.dividerColor;
    private static final int iconRes = ThemeAttrs.icon;
    private static final int accentColor = ThemeAttrs.accentColor;
    private static final int surfaceRes = ThemeAttrs.surface;
    private static final int hintRes = ThemeAttrs.hint;
    private static final int errorColor = ThemeAttrs.errorColor;
    private static final int mode = ThemeAttrs.mode;
    private static final int darkStyleRes = ThemeAttrs.darkStyle;
    private static final int lightStyleRes = ThemeAttrs.lightStyle;

    private ThemeResources() {}

    @Override
    public int getAccentColor() {
        return accentColor;
    }

    @Override
    public int getBackgroundRes() {
        return backgroundRes;
    }

    @Override
    public int getButtonRes() {
        return buttonRes;
    }

    @Override
    public int getDividerColor() {
        return dividerColor;
    }

    @Override
    public int getErrorColor() {
        return errorColor;
    }

    @Override
    public int getFontRes() {
        return fontRes;
    }

    public final int getDarkStyleRes() {
        return darkStyleRes;
    }

    @Override
    public int getHintRes() {
        return hintRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    public final int getLightStyleRes() {
        return lightStyleRes;
    }

    @Override
    public Integer getLogoRes() {
        return logoRes;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public int getPrimaryColor() {
        return primaryColor;
    }

    @Override
    public int getSurfaceRes() {
        return surfaceRes;
    }

    @Override
    public int getTextColor() {
        return textColor;
    }

    @Override
    public int getTitle() {
        // Returns the same attribute id that DefaultStyle wraps.
        return titleRes;
    }
}
