package styles;

import app.payments.R;

/** The theme the QR-code activation screens set on themselves (they draw their own toolbar). */
public final class Style {
    public static final int AppTheme = R.style.QrcActivationTheme;

    private Style() {
    }
}
