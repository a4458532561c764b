/*
 * Opens a private SharedPreferences file for each payment method and wraps it with the auth
 * service in PaymentInfoPrefs, so each method's data is stored separately.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.auth.AuthService
import payments.model.PaymentMethod

internal object QrcStorageFactory {
fun create(kind: PaymentInfoSetting.Companion, paymentMethod: PaymentMethod, context: Context, authService: AuthService): PaymentInfoSetting {
    // This when has no else branch, so it must cover every payment method.
    val storageName = when (paymentMethod) {
        PaymentMethod.PayPal -> "zalsaVel-Go-PayPalQrc-Sdk-Storage"
        PaymentMethod.Venmo -> "zalsaVel-Go-VenmoQrc-Sdk-Storage"
        PaymentMethod.Alipay -> "zalsaVel-Go-AlipayQrc-Sdk-Storage"
    }
    val prefs: SharedPreferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    return PaymentInfoPrefs(prefs, authService)
}
}
