package app.payment.qr

import app.auth.AuthService
import app.auth3.Account
import app.auth3.SettingsBundle
import app.authstate.getAccountState
import app.core.StateHolder
import app.model.PaymentService
import app.model.createSession
import app.platform.Logger2
import app.prefs.FlagStore
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import java.util.UUID
import java.util.concurrent.TimeUnit
import payments.model.PaymentMethod
import okhttp3.OkHttpClient

/**
 * Builds a QR-code activation manager. Its service calls are always made with the PayPal
 * method; [method] only selects the manager's name and the settings filters.
 */
object QrPaymentFactory {
    fun create(
        method: PaymentMethod,
        authService: AuthService,
        flagStore: FlagStore,
        client: OkHttpClient,
        stateHolder: StateHolder,
        scheduler: Scheduler,
        logger: Logger2,
    ): DismissTexts {
        // Each call gets a new builder from the shared client. A null timeout skips the timeout call.
        // The service is always created as PayPal.
        val transactionFactory = { id: UUID, timeoutSeconds: Long? ->
            val builder = client.newBuilder()
            if (timeoutSeconds != null) {
                builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            }
            PaymentService.EMPTY.createSession(PaymentMethod.PayPal, id, builder.build(), logger)
        }
        // The state always starts in Pending, until the manager is told to Stop waiting. The merchant's
        // settings come with the signed-in account.
        return createSource(
            method,
            transactionFactory,
            flagStore,
            authService.getAccountState(),
            stateHolder,
            scheduler,
            { listener -> MutableStateFlow.create<DismissTexts.State>(DismissTexts.State.Pending, listener) },
            logger,
        )
    }
}

fun createSource(
    method: PaymentMethod,
    transactionFactory: (UUID, Long?) -> PaymentService,
    flagStore: FlagStore,
    settingsSource: StateFlow<Account?>,
    config: StateHolder,
    scheduler: Scheduler,
    stateHolderFactory: ((DismissTexts.State, DismissTexts.State) -> Unit) -> MutableStateFlow<DismissTexts.State>,
    logger: Logger2,
): DismissTexts {
    // There is no else branch, and this when is an expression. A new PaymentMethod value stops
    // compilation here and in the two whens below until it is mapped.
    val name = when (method) {
        PaymentMethod.PayPal -> "PAYPAL_QRC"
        PaymentMethod.Venmo -> "VENMO_QRC"
        PaymentMethod.Alipay -> "ALIPAY_QRC"
    }
    // True when the settings carry a configuration for the selected QR method
    val hasToken: (SettingsBundle?) -> Boolean = when (method) {
        // This only checks that the method's configuration is present. A configuration that is
        // present but disabled still counts.
        PaymentMethod.PayPal -> { { settings: SettingsBundle? -> settings?.managed != null } }
        PaymentMethod.Venmo -> { { settings: SettingsBundle? -> settings?.flag != null } }
        PaymentMethod.Alipay -> { { settings: SettingsBundle? -> settings?.optional != null } }
    }
    // True when the selected QR method is switched on in the settings
    val isEnabled: (SettingsBundle?) -> Boolean = when (method) {
        // Comparing with == true makes null settings, a missing configuration or a null flag all
        // read as disabled.
        PaymentMethod.PayPal -> { { settings: SettingsBundle? -> settings?.managed?.isEnabled == true } }
        PaymentMethod.Venmo -> { { settings: SettingsBundle? -> settings?.flag?.isAllowed == true } }
        PaymentMethod.Alipay -> { { settings: SettingsBundle? -> settings?.optional?.isEnabled == true } }
    }
    return QrcActivationManagerImpl(
        transactionFactory,
        flagStore,
        config,
        settingsSource,
        hasToken,
        isEnabled,
        name,
        scheduler,
        logger,
        stateHolderFactory,
    )
}
