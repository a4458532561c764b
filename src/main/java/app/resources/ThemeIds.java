/*
 * Holds theme id constants: four literal ints and the reader dialog style copied from the payments
 * R class.
 */
package app.resources;

public final class ThemeIds {
    public static final int themeId1 = 2132017165;

    public static final int themeId2 = 2132017472;

    public static final int themeId3 = 2132017821;

    public static final int themeId4 = 2132017822;
    public static final int reader_dialog = app.payments.R.style.ReadersDialogTheme;
}
