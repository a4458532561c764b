package app.accessibility;

/**
 * Theme parts of the activation screens.
 */
public final class Action {

    /**
     * The theme attributes a screen style supplies: colours, drawables, font and title. A missing
     * logo is null.
     */
    public interface Base {
        int getAccentColor();

        int getBackgroundRes();

        int getButtonRes();

        int getDividerColor();

        int getErrorColor();

        int getFontRes();

        int getHintRes();

        int getIconRes();

        Integer getLogoRes();

        int getPrimaryColor();

        int getSurfaceRes();

        int getTextColor();

        int getTitle();
    }

    private Action() {
    }
}
