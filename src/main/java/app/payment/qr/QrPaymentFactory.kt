package app.payment.qr

import app.auth3.MerchantSettings
import app.auth3.SettingsBundle
import app.bridge.PaymentTransaction
import app.bridge.createQrTransaction
import app.config.ConfigSource
import app.core.DataSource
import app.core.StateHolder
import app.model.SettingsService
import app.platform.Logger2
import app.prefs.FlagStore
import app.scheduler.Scheduler
import app.settings.asDataSource
import java.util.UUID
import java.util.concurrent.TimeUnit
import payments.model.PaymentMethod
import okhttp3.OkHttpClient

/**
 * Builds a QR payment source. Transactions are always created with the PayPal method;
 * [method] only selects the source name and the settings filters.
 */
fun PaypalExternalSource.Companion.create(
    method: PaymentMethod,
    settingsService: SettingsService,
    flagStore: FlagStore,
    client: OkHttpClient,
    logger: Logger2,
    scheduler: Scheduler,
    config: ConfigSource,
): PaypalExternalSource {
    // Each call gets a new builder from the shared client. A null timeout skips the timeout call.
    // The transaction is always created as PayPal.
    val transactionFactory = { id: UUID, timeoutSeconds: Long? ->
        val builder = client.newBuilder()
        if (timeoutSeconds != null) {
            builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        }
        PaymentTransaction.createQrTransaction(PaymentMethod.PayPal, id, builder.build(), config)
    }
    // The state holder always starts in Idle. Merchant settings come from the settings service
    // wrapped as a data source.
    return createSource(
        method,
        transactionFactory,
        flagStore,
        settingsService.asDataSource(),
        scheduler,
        config,
        { listener -> StateHolder.create(PaypalExternalSource.State.Idle, listener) },
        logger,
    )
}

fun PaypalExternalSource.Companion.createSource(
    method: PaymentMethod,
    transactionFactory: (UUID, Long?) -> PaymentTransaction,
    flagStore: FlagStore,
    settingsSource: DataSource<MerchantSettings>,
    scheduler: Scheduler,
    config: ConfigSource,
    stateHolderFactory: ((PaypalExternalSource.State, PaypalExternalSource.State) -> Unit) -> StateHolder<PaypalExternalSource.State>,
    logger: Logger2,
): PaypalExternalSource {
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
        PaymentMethod.PayPal -> { { settings: SettingsBundle? -> settings?.paypalQrc != null } }
        PaymentMethod.Venmo -> { { settings: SettingsBundle? -> settings?.venmoQrc != null } }
        PaymentMethod.Alipay -> { { settings: SettingsBundle? -> settings?.alipayQrc != null } }
    }
    // True when the selected QR method is switched on in the settings
    val isEnabled: (SettingsBundle?) -> Boolean = when (method) {
        // Comparing with == true makes null settings, a missing configuration or a null flag all
        // read as disabled.
        PaymentMethod.PayPal -> { { settings: SettingsBundle? -> settings?.paypalQrc?.paypalQrcEnabled == true } }
        PaymentMethod.Venmo -> { { settings: SettingsBundle? -> settings?.venmoQrc?.venmoQrcEnabled == true } }
        PaymentMethod.Alipay -> { { settings: SettingsBundle? -> settings?.alipayQrc?.alipayQrcEnabled == true } }
    }
    return DefaultPaypalExternalSource(
        transactionFactory,
        flagStore,
        logger,
        settingsSource,
        hasToken,
        isEnabled,
        name,
        scheduler,
        config,
        stateHolderFactory,
    )
}
