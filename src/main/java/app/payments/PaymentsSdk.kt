/*
 * Builds and owns the payments SDK's single runtime graph. initialize creates the auth service and
 * hands it to initializeInternal. Under a lock, initializeInternal wires crash handling,
 * analytics, the HTTP clients, the network monitor, sync, and the reader and refund stores into a
 * PaymentsSdkState. It then stores that state in SdkStateRegistry and binds shared objects into
 * the dependency registry before passing them to QrcSdk. The companion's start, stop and accessors
 * read that registry and throw NotInitializedException until initialize has completed, so
 * initialize must run first, and later calls to it return without rebuilding.
 */
package app.payments

import android.content.Context
import android.content.pm.PackageManager
import app.account.AccountListener
import app.analytics.Analytics
import app.analytics.AnalyticsBackend
import app.analytics.AnalyticsSink
import app.api.ApiClient
import app.api.ApiClientFactory
import app.auth.AuthService
import app.auth.ServiceConfig
import app.bluetooth.Scanner
import app.state.ConfigFactory
import app.core.AppService
import app.core.UserAgentInfo
import app.core.UserAgentInfoFactory
import di.core.Component
import di.core.KeyTag
import app.endpoint.Endpoint
import app.http.HttpClient
import app.network2.NetworkMonitor
import app.network2.ServiceRequest
import app.payment.PaymentSession
import app.payment2.PaymentPresenter
import app.platform.BooleanPreferences
import app.platform.DeviceInfo
import app.platform.Logger2
import app.reader.ReaderStore
import app.reader2.ScannerFactory
import app.refund2.RefundStore
import requirements.RequirementsViewModel
import app.scheduler.Scheduler
import app.service.ApiService
import app.service.ApiServiceFactory
import app.session.SessionManager
import app.sync.SyncService
import app.sync.SyncStateMachine
import app.tracking.EventTracker
import app.tracking.Tracker
import app.tracking.TrackerFactory
import app.transactions.TransactionStorage
import app.util.UuidFactory
import card.reader.PaymentRequestFactory
import interceptors.AuthServiceInterceptor
import interceptors.UserAgentInterceptor
import qrc.init.QrcSdk
import reader.update.NotificationFactory
import reader.update.UpdateNotificationManager
import service.url.ServiceUrlProvider
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

interface PaymentsSdk {

    fun start()

    fun stop()

    /**
     * Delegates to whatever state the registry holds, so these methods and the ones on
     * PaymentsSdkState act on the same object.
     */
    companion object PaymentsSdkImpl : PaymentsSdk {

        private const val VERSION_CODE = 13001
        private const val VERSION_NAME = "1.30.1"

        // Each accessor reads the registry on every access instead of caching. config returns the
        // state's configRepository, which initializeInternal fills with the reader store's
        // syncController.
        val config: ScannerFactory
            get() = SdkStateRegistry.get()?.configRepository ?: throw NotInitializedException()

        val paymentState: RefundStore
            get() = SdkStateRegistry.get()?.transactionManager ?: throw NotInitializedException()

        val printerState: PaymentSession
            get() = SdkStateRegistry.get()?.printerManager ?: throw NotInitializedException()

        val deviceState: QrCodeSource
            get() = SdkStateRegistry.get()?.accountManager ?: throw NotInitializedException()

        // Payments left during PIN entry (CardPaymentActivity), kept for the life of the process.
        val storage: TransactionStorage = TransactionStorage.create()

        override fun start() {
            // start returns Unit, so the elvis branch throws only when the registry is empty.
            SdkStateRegistry.get()?.start() ?: throw NotInitializedException()
        }

        override fun stop() {
            SdkStateRegistry.get()?.stop() ?: throw NotInitializedException()
        }

        // Returns at once if an SDK is already registered, so repeated calls keep the first
        // clientId and redirectUrl. Otherwise it builds an AuthService on the application context
        // with a new HTTP client, installs it in AuthService.HOLDER and continues as a non-sandbox
        // setup.
        @Throws(PackageManager.NameNotFoundException::class)
        fun initialize(context: Context, clientId: String, redirectUrl: String) {
            if (SdkStateRegistry.get() != null) return

            val authService = AuthService.AuthConfig.FACTORY.newBuilder()
                .withContext(context.applicationContext)
                .withAppName("payments-sdk")
                .withEnvironment(ServiceConfig(clientId))
                .withRedirectUrl(redirectUrl)
                .withHttpClient(HttpClient.createBuilder().build())
                .build()
                .let {
                    // Everything below uses the holder's instance after init, not the config
                    // built above.
                    AuthService.HOLDER.init(it)
                    AuthService.HOLDER.getInstance()
                }

            initializeInternal(context, authService, sandbox = false)
        }

        // initialize passes neither backgroundSync nor preferences, so they default to off and to
        // an empty BooleanPreferences.
        @Throws(PackageManager.NameNotFoundException::class)
        private fun initializeInternal(
            context: Context,
            authService: AuthService,
            sandbox: Boolean,
            backgroundSync: Boolean = false,
            preferences: BooleanPreferences = object : BooleanPreferences {}
        ) {
            if (SdkStateRegistry.get() != null) return

            synchronized(this) {
                // The unlocked check above skips the lock in the common already-initialized case.
                // This second check stops two threads that both passed the first one from each
                // building a graph: the registry is set only near the end of this block, so the
                // second caller returns once the first has finished.
                if (SdkStateRegistry.get() != null) return

                // Crash reporting is hooked in before any other part of the graph is built.
                val defaultExceptionHandler = qh.CrashReporter.create(context).uncaughtExceptionHandler()
                qh.ThreadCrashHandlers.instance().addUncaughtExceptionHandler(defaultExceptionHandler)

                // The device id from the auth client info seeds the user agent info that
                // analytics, the interceptors, the network monitor, sync and the stores share.
                val uniqueDeviceId = authService.getClientInfo().uniqueDeviceId
                val userAgentInfo = UserAgentInfoFactory.create(UserAgentInfo.Companion.INSTANCE, context, uniqueDeviceId)
                val analytics = Analytics.Builder(context)
                    .add(AnalyticsBackend.create(ConfigFactory.environment(authService), userAgentInfo))
                    .add(AnalyticsSink.create(ConfigFactory.environment(authService), userAgentInfo)).apply {
                        // Example: with this flag set, analytics dispatches on a 0-hour interval,
                        // otherwise every 1 hour. backgroundSync only adds debug mode.
                        if (preferences.getBoolean("Instant dispatch GDP events", false)) {
                            setInterval(0L, TimeUnit.HOURS)
                        } else {
                            setInterval(1L, TimeUnit.HOURS)
                        }
                        if (backgroundSync) {
                            enableDebug()
                        }
                    }.build()

                val lifecycleHooks = AppService.Companion.INSTANCE.invoke(context)
                val serviceUrlProvider = ServiceUrlProvider(authService)
                val userAgentInterceptor = UserAgentInterceptor(userAgentInfo)

                // Base client with the user agent interceptors but no auth. The network monitor
                // uses it as it is, and remoteConfig extends it.
                val networkInterceptor = OkHttpClient.Builder().addNetworkInterceptor(userAgentInterceptor).addInterceptor(userAgentInterceptor).addInterceptor(UserAgentInterceptor(userAgentInfo)).build()
                val networkForegroundService = NetworkMonitor.create(context, Scheduler.background(), SdkClient(networkInterceptor), serviceUrlProvider, DeviceInfo.current())
                val stateMachine = SyncStateMachine.create(context, networkForegroundService, userAgentInfo, sandbox)

                val scanner = Scanner.create(context)
                val dataStore = PaymentRequestFactory.create(context, ConfigFactory.environment(authService))
                val sessionManager = SessionManager.create()
                val paymentsCache = RequirementsViewModelFactory.create(RequirementsViewModel, authService, lifecycleHooks, scanner)
                // Most earlier objects feed the reader store. Its readerRepo, syncController and
                // preferences are picked out later for the SDK state and the PaymentPresenter
                // binding.
                val configRepository = ReaderStore.createStore(context, scanner, networkForegroundService, userAgentInfo, authService, analytics, dataStore, sessionManager, lifecycleHooks)
                val printerManager = UpdateNotificationManager.Factory.create(context, configRepository, NotificationFactory.Factory.create(context))

                // newBuilder keeps the base client's settings, interceptors and connection pool
                // and adds the auth interceptor. This authenticated client serves the API service
                // provider, the Alipay binding and QrcSdk.
                val remoteConfig = networkInterceptor.newBuilder().addInterceptor(AuthServiceInterceptor(authService)).build()

                val tracker = TrackerFactory.create(Tracker, analytics)
                val transactionProvider = TransactionProvider(authService, Scheduler.main(), tracker)
                // Builds a fresh API service on each call, with its own request id
                val apiServiceProvider = {
                    val uuid = UuidFactory.random()
                    val logger = Logger2.create("Public")
                    val apiClient = ApiClientFactory.create(ApiClient, transactionProvider, Endpoint.Kind.SECONDARY, uuid, remoteConfig, logger)
                    ApiServiceFactory.create(ApiService, apiClient)
                }
                val transactionManager = RefundStore.create(authService, networkForegroundService, userAgentInfo, lifecycleHooks, dataStore, apiServiceProvider)
                val eventTracker = EventTracker.create(analytics)

                // Sync starts here during initialization, independently of PaymentsSdk.start.
                SyncService.create(context, ConfigFactory.environment(authService), stateMachine).start()

                // Arguments are positional. The local scanner becomes the state's paymentsCache,
                // transactionProvider its accountManager, configRepository.readerRepo its
                // printerManager, configRepository.syncController its configRepository, the local
                // configRepository its readerConfigPresenter and printerManager its readerManager.
                val payments = PaymentsSdkState(
                    dataStore,
                    scanner,
                    transactionProvider,
                    configRepository.readerRepo,
                    sessionManager,
                    configRepository.syncController,
                    transactionManager,
                    eventTracker,
                    configRepository,
                    printerManager,
                    lifecycleHooks,
                    Scheduler.main(),
                    networkForegroundService
                )

                // The card readers screens reach their web pages (under the web shop's address),
                // the analytics and the action listeners through the hub.
                PaymentsHub.init(PaymentsHub(PaymentsHub.Component(
                    PaymentsHub.Links(serviceUrlProvider.get(ServiceRequest("WEBSHOP_SERVICE")).resolve(""), dataStore),
                    PaymentsHub.Actions(),
                    analytics
                )))

                // Registered before the bindings and QrcSdk.initialize, so code they reach can
                // already use the companion's accessors, which throw until this line runs.
                SdkStateRegistry.set(payments)

                val injector = Component.INSTANCE.getRegistry()

                // These bindings return the single instance captured here on every lookup.
                injector.bind(KeyTag(RequirementsViewModel::class.java), { _, _ -> paymentsCache })
                injector.bind(KeyTag(AccountListener::class.java), { _, _ -> transactionProvider })
                // The refunds screen resolves the running SDK's refund store.
                injector.bind(KeyTag(RefundStore::class.java), { _, _ -> transactionManager })
                // The requirements screen, its requirement dispatcher and the QR-code refund sign in through
                // the login presenter, under both of its interfaces' keys.
                injector.bind(KeyTag(app.authentication.Authenticator::class.java), { _, _ -> LoginPresenter(authService, Scheduler.main(), analytics) })
                // Each lookup under either key builds a new LoginPresenter.
                injector.bind(KeyTag(authentication.Authenticator::class.java), { _, _ -> LoginPresenter(authService, Scheduler.main(), analytics) })
                val paymentPresenter = configRepository.preferences
                injector.bind(KeyTag(PaymentPresenter::class.java), { _, _ -> paymentPresenter })

                // The Alipay-tagged bindings repeat objects that QrcSdk.initialize also receives
                // directly.
                injector.bind(KeyTag(OkHttpClient::class.java, "Alipay"), { _, _ -> remoteConfig })
                injector.bind(KeyTag(Context::class.java, "Alipay"), { _, _ -> context })
                injector.bind(KeyTag(BooleanPreferences::class.java, "Alipay"), { _, _ -> preferences })
                injector.bind(KeyTag(AuthService::class.java, "Alipay"), { _, _ -> authService })
                injector.bind(KeyTag(Analytics::class.java, "Alipay"), { _, _ -> analytics })
                injector.bind(KeyTag(AppService::class.java, "Alipay"), { _, _ -> lifecycleHooks })
                injector.bind(KeyTag(UserAgentInfo::class.java, "Alipay"), { _, _ -> userAgentInfo })

                QrcSdk.initialize(context, authService, remoteConfig, lifecycleHooks, analytics, userAgentInfo, injector, preferences)

                // Disposed only after QrcSdk.initialize has been given the registry with every
                // binding in place.
                injector.dispose()
            }
        }
    }
}
