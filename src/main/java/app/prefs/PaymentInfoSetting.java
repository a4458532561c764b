/*
 * Declares a readable and writable boolean setting with an empty companion; PaymentInfoPrefs
 * implements it.
 */
package app.prefs;

public interface PaymentInfoSetting {
    void setEnabled(boolean enabled);

    boolean isEnabled();

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    PaymentInfoSetting.Companion Companion = PaymentInfoSetting.Companion.INSTANCE;
}
