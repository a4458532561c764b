/*
 * Builds, once, what one QR payment method needs and registers it in a DI registry. initialize
 * makes a scheduler and logger, an activation object from QrPaymentFactory, and a
 * QrcTransactionManager whose lambda builds a transaction manager for each element it is handed.
 * Both are started by dispatching a first action or event. It then binds seven keys, each a KeyTag
 * of a type plus the method's string form, so the same types can be bound for other methods
 * without clashing. The per-payment keys build a new tracker or request builder from the UUID
 * passed as parameter 0.
 */
package app.venmo2

import android.content.Context
import app.analytics.Analytics
import app.auth.AuthService
import app.auth3.PaymentType
import app.authstate.getAccountState
import app.connection.ConnectionMachine
import app.connection.QrcTransactionManager
import app.connection.QrcTransactionManagerInternal
import app.connection.TransactionManagerInternal
import app.connection.createTransactionManager
import app.core.AppService
import app.core.UserAgentInfo
import app.payment.qr.ActivationScope
import app.payment.qr.DismissTexts
import app.payment.qr.QrPaymentFactory
import app.platform.BooleanPreferences
import app.platform.Logger2
import app.prefs.FlagStore
import app.prefs.FlagStoreFactory
import app.prefs.PaymentInfoSetting
import app.prefs.QrcStorageFactory
import app.scheduler.Scheduler
import app.timing.PaymentTypeFactory
import di.core.Component
import di.core.KeyTag
import java.util.UUID
import okhttp3.OkHttpClient
import payment.tracking.ActivationRequestBuilder
import payment.tracking.PaymentDetails
import payment.tracking.PaymentDetailsFactory
import payment.tracking.PaymentHandler
import payment.tracking.PaymentHandlerFactory
import payment.tracking.PaymentRequestBuilder
import payment.tracking.QrTracker
import payment.tracking.RefundRequestBuilder
import payment.tracking.createRefundRequest
import payment.tracking.createRequest
import payment.tracking.createTracker
import payments.model.PaymentMethod

/**
 * The Venmo side of the QR-code SDK, set up by QrcSdk.initialize inside its lock with the same
 * arguments: Venmo's activation and transaction managers and what its screens resolve, each
 * bound under the Venmo method's string form.
 */
object VenmoQrcSdk {
    /**
     * Set only on the last line of initialize. While it is non-null, later calls return at once,
     * and it keeps the manager and activation referenced.
     */
    private var current: Dependencies? = null

    fun initialize(
        context: Context,
        authService: AuthService,
        client: OkHttpClient,
        appService: AppService,
        analytics: Analytics,
        userAgentInfo: UserAgentInfo,
        registry: Component.Registry,
        preferences: BooleanPreferences
    ) {
        // A second call does nothing, whatever arguments it brings. If an earlier call threw
        // before its last line, current is still null and the whole setup runs again.
        if (current != null) return
        val scheduler = Scheduler.create("VenmoQrc")
        val logger = Logger2.create("VenmoQrc")
        val method = PaymentMethod.Venmo
        // The tag that every binding below is keyed with. Lookups must use the same string form of
        // the method.
        val tag = method.toString()
        val flag = FlagStoreFactory.create(FlagStore.Companion.INSTANCE, context, "zalsavel-venmo-qrc-sdk")
        val activation = QrPaymentFactory.create(method, authService, flag, client, appService, scheduler, logger)
        // Sent to the activation right after it is created, before its scope is bound for other
        // code to resolve.
        activation.dispatch(DismissTexts.Action.Stop)
        val manager = QrcTransactionManager(
            {
                // Called by the manager with an element whose id also seeds the tracker. Each call
                // builds a new transaction manager with its own tracker and payment details.
                createTransactionManager(
                    ConnectionMachine,
                    method,
                    it,
                    PaymentTypeFactory.create(app.timing.Scheduler, PaymentType.VENMO, authService),
                    client,
                    appService,
                    PaymentHandlerFactory.create(
                        PaymentHandler,
                        QrTracker.createTracker(it.id, method, userAgentInfo, analytics),
                        PaymentDetailsFactory.create(PaymentDetails, method, analytics)
                    ),
                    scheduler,
                    logger
                )
            },
            authService.getAccountState(),
            scheduler,
            logger
        )
        // Started before the binding that exposes manager.transactionManager is registered.
        manager.dispatch(QrcTransactionManagerInternal.Event.Start)
        val paymentInfoSetting = QrcStorageFactory.create(PaymentInfoSetting.Companion.INSTANCE, method, context, authService)
        // This binding and the next two return the one object created above on every resolve, and
        // they ignore the parameters.
        registry.bind(KeyTag(ActivationScope::class.java, tag)) { _, _ -> activation.scope }
        registry.bind(KeyTag(TransactionManagerInternal::class.java, tag)) { _, _ -> manager.transactionManager }
        registry.bind(KeyTag(PaymentInfoSetting::class.java, tag)) { _, _ -> paymentInfoSetting }
        // This binding and the following three build a new object on each resolve from the UUID at
        // parameter index 0. They all share the method, user agent and analytics captured here.
        registry.bind(KeyTag(QrTracker::class.java, tag)) { _, parameters ->
            QrTracker.createTracker(parameters.get(0, UUID::class.java), method, userAgentInfo, analytics)
        }
        registry.bind(KeyTag(PaymentRequestBuilder::class.java, tag)) { _, parameters ->
            PaymentRequestBuilder.createRequest(parameters.get(0, UUID::class.java), method, userAgentInfo, analytics)
        }
        registry.bind(KeyTag(ActivationRequestBuilder::class.java, tag)) { _, parameters ->
            ActivationRequestBuilder.createRequest(parameters.get(0, UUID::class.java), method, userAgentInfo, analytics)
        }
        registry.bind(KeyTag(RefundRequestBuilder::class.java, tag)) { _, parameters ->
            RefundRequestBuilder.createRefundRequest(parameters.get(0, UUID::class.java), method, userAgentInfo, analytics)
        }
        // Recorded last, so the guard above stops later calls only after every binding went
        // through.
        current = Dependencies(manager, activation)
    }
}
