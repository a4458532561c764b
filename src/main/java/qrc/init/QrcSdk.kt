/*
 * Sets up the QR payment services for PaymentMethod.PayPal once per process and registers them in
 * the caller's Component.Registry, each key tagged with that method's string. initialize locks on
 * the companion and returns early when ServiceLocator.current is already set. That field is
 * assigned only as the last step, so a call that throws partway leaves it null, and a later call
 * runs the whole setup again. The Scheduler and Logger2 come from ServiceLocator's lazy singletons
 * and are shared by the payment factory, the transaction manager and every per-transaction
 * manager. After its own bindings it passes the same arguments to VenmoQrcSdk.initialize, then
 * publishes a Dependencies built from the transaction manager and the payment factory result.
 */
package qrc.init

import app.analytics.Analytics
import android.content.Context
import app.auth.AuthService
import app.auth3.PaymentType
import app.connection.ConnectionMachine
import app.authstate.getAccountState
import app.connection.QrcTransactionManager
import app.connection.QrcTransactionManagerInternal
import app.connection.createTransactionManager
import app.connection.TransactionManagerInternal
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
import app.model.PaymentService
import app.model.RefundEventSubscriber
import app.model.createSession
import app.scheduler.Scheduler
import app.timing.PaymentTypeFactory
import app.venmo2.Dependencies
import app.venmo2.VenmoQrcSdk
import callbacks.EventSubscriber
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
import payment.tracking.createRefundRequest
import payment.tracking.createRequest
import payment.tracking.QrTracker
import payment.tracking.createTracker
import payment.tracking.RefundRequestBuilder
import payments.model.PaymentMethod
import session.SessionStore
import session.SessionStoreFactory
import settings.ConfigStore
import settings.ConfigStoreFactory

interface QrcSdk {

    companion object QrcSdkInitializer : QrcSdk {

        private const val VERSION = "1.30.1"

        private const val VERSION_CODE = 13001

        fun initialize(
            context: Context,
            context2: AuthService,
            sdkLib: OkHttpClient,
            context3: AppService,
            platform: Analytics,
            config: UserAgentInfo,
            eventManager: Component.Registry,
            messageQueue: BooleanPreferences
        ) {
            // The lock is the companion object itself, so concurrent callers run one at a time and
            // every caller after the first one that succeeds sees current set and returns.
            synchronized(this) {
                val currentContext = ServiceLocator.current
                if (currentContext != null) return
                // Both values are ServiceLocator singletons, so repeated setups reuse the same
                // Scheduler and Logger2.
                val coreService = ServiceLocator.getCoreService(Scheduler)
                val paymentService = ServiceLocator.getLogger(Logger2)
                val paypalUtils = PaymentMethod.PayPal
                val paypalUtilsString = paypalUtils.toString()
                val flag = FlagStoreFactory.create(FlagStore.Companion.INSTANCE, context, "zalsavel-paypal-qrc-sdk")
                val appConfig = QrPaymentFactory.create(paypalUtils, context2, flag, sdkLib, context3, coreService, paymentService)
                // The factory result is sent DismissTexts.Action.Stop before its scope is bound or
                // it is stored in Dependencies.
                appConfig.dispatch(DismissTexts.Action.Stop)
                // The first argument is a factory, not a manager: each time QrcTransactionManager
                // calls it with a transaction value, it builds a fresh inner transaction manager.
                // The account state, by contrast, is read once here at setup.
                val newContext = QrcTransactionManager(
                    {
                        val context = createTransactionManager(
                            ConnectionMachine,
                            paypalUtils,
                            it,
                            PaymentTypeFactory.create(
                                app.timing.Scheduler,
                                PaymentType.PAYPAL,
                                context2
                            ),
                            sdkLib,
                            context3,
                            PaymentHandlerFactory.create(
                                PaymentHandler, QrTracker.createTracker(
                                    it.id,
                                    paypalUtils,
                                    config,
                                    platform
                                ), PaymentDetailsFactory.create(
                                    PaymentDetails,
                                    paypalUtils,
                                    platform
                                )
                            ),
                            coreService,
                            paymentService
                        )
                        // As the lambda's last expression, this value is what the factory returns
                        // for each transaction.
                        context
                    },
                    context2.getAccountState(),
                    coreService,
                    paymentService
                )
                // The manager is started before any binding exists, so every resolution of
                // TransactionManagerInternal sees a manager that has already started.
                newContext.dispatch(QrcTransactionManagerInternal.Event.Start)
                // These three stores are created once here. Their bindings return the same
                // instance on every resolution.
                val configStore = ConfigStoreFactory.create(ConfigStore, messageQueue, context, context2)
                val bConfig = SessionStoreFactory.create(SessionStore, messageQueue, context2, context)
                val paymentInfoSetting = QrcStorageFactory.create(PaymentInfoSetting.Companion.INSTANCE, paypalUtils, context, context2)
                val refundStoreClass = app.refund.FlagStore::class.java
                // Unlike the stores above, this binding constructs a new app.refund.FlagStore on
                // every resolution.
                eventManager.bind(KeyTag(refundStoreClass, paypalUtilsString)) { injector, parameters ->
                    app.refund.FlagStore()
                }
                val activationScopeClass = ActivationScope::class.java
                eventManager.bind(KeyTag(activationScopeClass, paypalUtilsString)) { injector, parameters ->
                    appConfig.scope
                }
                val transactionManagerClass = TransactionManagerInternal::class.java
                // newContext.transactionManager is read when the key is resolved, not when it is
                // bound, so callers get whatever the manager holds at that moment.
                eventManager.bind(KeyTag(transactionManagerClass, paypalUtilsString)) { injector, parameters ->
                    newContext.transactionManager
                }
                val configStoreClass = ConfigStore::class.java
                eventManager.bind(KeyTag(configStoreClass, paypalUtilsString)) { injector, parameters ->
                    configStore
                }
                val sessionStoreClass = SessionStore::class.java
                eventManager.bind(KeyTag(sessionStoreClass, paypalUtilsString)) { injector, parameters ->
                    bConfig
                }
                val paymentInfoSettingClass = PaymentInfoSetting::class.java
                eventManager.bind(KeyTag(paymentInfoSettingClass, paypalUtilsString)) { injector, parameters ->
                    paymentInfoSetting
                }
                val qrTrackerClass = QrTracker::class.java
                // This and the bindings below it read a UUID from parameter index 0. A resolution
                // with UUID u gets an object built from u, the fixed payment method, config and
                // platform, and nothing is cached between resolutions.
                eventManager.bind(KeyTag(qrTrackerClass, paypalUtilsString)) { injector, parameters ->
                    val uuid = parameters.get(0, UUID::class.java)
                    QrTracker.createTracker(uuid, paypalUtils, config, platform)
                }
                val paymentRequestBuilderClass = PaymentRequestBuilder::class.java
                eventManager.bind(KeyTag(paymentRequestBuilderClass, paypalUtilsString)) { injector, parameters ->
                    val uuid = parameters.get(0, UUID::class.java)
                    PaymentRequestBuilder.createRequest(uuid, paypalUtils, config, platform)
                }
                val activationRequestBuilderClass = ActivationRequestBuilder::class.java
                eventManager.bind(KeyTag(activationRequestBuilderClass, paypalUtilsString)) { injector, parameters ->
                    val uuid = parameters.get(0, UUID::class.java)
                    ActivationRequestBuilder.createRequest(uuid, paypalUtils, config, platform)
                }
                val eventSubscriberClass = EventSubscriber::class.java
                eventManager.bind(KeyTag(eventSubscriberClass, paypalUtilsString)) { injector, parameters ->
                    val uuid = parameters.get(0, UUID::class.java)
                    // Each resolution opens a new session from PaymentService.EMPTY for the given
                    // UUID, sharing the one OkHttpClient and logger.
                    RefundEventSubscriber(PaymentService.EMPTY.createSession(paypalUtils, uuid, sdkLib, paymentService))
                }
                val refundRequestBuilderClass = RefundRequestBuilder::class.java
                eventManager.bind(KeyTag(refundRequestBuilderClass, paypalUtilsString)) { injector, parameters ->
                    val uuid = parameters.get(0, UUID::class.java)
                    RefundRequestBuilder.createRefundRequest(uuid, paypalUtils, config, platform)
                }
                // This still runs inside the lock and before current is set. If it throws, current
                // stays null even though the bindings above were already made.
                VenmoQrcSdk.initialize(context, context2, sdkLib, context3, platform, config, eventManager, messageQueue)
                // Setting current last is what marks setup as done and makes later calls return at
                // the early check.
                ServiceLocator.current = Dependencies(newContext, appConfig)
            }
        }
    }
}
