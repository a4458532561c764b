/*
 * Declares the reader store contract and builds its only implementation shown here. createStore
 * makes one scheduler and passes it to every component it builds. It wraps the reader creator in
 * requirement checks, opens storage, and collects a list of reader listeners. It then builds a
 * PaymentSession, adds that session's handlers to the list, and hands everything to a
 * ReaderStateStore, which it returns as the ReaderStore. Callers read `state` as a flow of State
 * values and send Action values through dispatch. Every State and Action toString returns only the
 * case name, so payloads such as profiles, keys and devices never show up in string form.
 */
package app.reader

import android.content.Context
import android.os.PowerManager
import app.analytics.Analytics
import app.auth.AuthService
import app.auth3.Account
import app.backend.ReaderManager
import app.backend.ReaderUpdateManager
import app.bluetooth.Scanner
import app.config.SessionConfig
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.NetworkMonitor
import app.payment.PaymentSession
import app.payment2.PaymentPresenter
import app.platform.Platform
import app.reader2.ScannerFactory
import app.reader.session.ReaderConfigurationAnalyticsReporter
import app.reader.session.ReaderRegistry
import app.reader.session.ReaderSessionManager
import app.readermodel.createReaderStateMachine
import app.scheduler.Scheduler
import app.state.accountState
import app.state.loginState
import app.state2.StateFlow
import app.statemachine.IdleListener
import app.statemachine.KeyStoreListener
import app.statemachine.PowerListener
import app.statemachine.ReaderKeyCleaner
import app.storage2.Storage
import app.transaction.ReaderModule
import card.reader.Device
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.Requirement
import card.reader.RequirementChecker
import card.reader.StateMachine
import card.reader.withRequirements
import reader.update.ReaderUpdateFactory
import readers.ReaderSummary

interface ReaderStore {

    val state: StateFlow<State>

    val readerRepo: PaymentSession

    val preferences: PaymentPresenter

    val syncController: ScannerFactory

    fun dispatch(action: Action)

    companion object StoreFactory {
        // Builds and connects a full store, so each call makes a separate set of storage,
        // listeners and session objects. The order of steps matters: the listener list and the
        // request queue must exist before PaymentSession is created, and reader.connect runs only
        // once the store exists.
        fun createStore(
            applicationContext: Context,
            scanner: Scanner,
            networkMonitor: NetworkMonitor,
            userAgentInfo: UserAgentInfo,
            authService: AuthService,
            analytics: Analytics,
            paymentRequestFactory: PaymentRequestFactory,
            sessionConfig: SessionConfig,
            stateHolder: StateHolder,
        ): ReaderStore {
            val scheduler = wrap(Scheduler)
            val reader = ReaderModule.FACTORY.create(applicationContext, analytics, sessionConfig, scheduler)
            val readerCreator = RequirementChecker.create(authService, stateHolder, scanner, scheduler)
            // When the reader module reports support, the creator must pass authentication, fine
            // location permission and location-enabled checks. Otherwise the unwrapped creator is
            // used. PaymentSession receives this value.
            val readerWithAuthAndPermissions = if (reader.info.isSupported) withRequirements(
                readerCreator, listOf(
                    Requirement.Authentication,
                    Requirement.FineLocationPermission,
                    Requirement.LocationEnabled
                ), scheduler
            ) else readerCreator
            // Uses the same support check but requires only authentication. This looser creator
            // goes to the scanner factory, while PaymentSession gets the stricter one above.
            val readerWithAuth = if (reader.info.isSupported) withRequirements(
                readerCreator, listOf(
                    Requirement.Authentication
                ), scheduler
            ) else readerCreator

            // The `as` cast throws if the system service is null or of another type, so
            // createStore fails right here in that case.
            val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Storage is created per product name from userAgentInfo. Its keyStore, configTable,
            // cache and readerTable are shared by the listeners, the scanner factory and the
            // per-reader state below.
            val storage = Storage.schema.create(applicationContext, userAgentInfo.productName)
            val keyStore = storage.keyStore
            val configTable = storage.configTable
            val platform = Platform.DEFAULT
            // Its result goes only to ReaderSessionManager. The later accountState call at
            // isLoggedIn makes a separate value for the scanner factory and the store's
            // accountFlow.
            val sessionProfile = accountState(authService)
            // The list is mutable because PaymentSession's handlers are added after it is built.
            // The listeners appear in the list in the order written here.
            val listenerList = mutableListOf<ReaderListener>(
                KeyStoreListener(keyStore, scheduler),
                ReaderSessionManager(
                    configTable,
                    networkMonitor,
                    userAgentInfo,
                    platform,
                    stateHolder,
                    sessionProfile,
                    paymentRequestFactory,
                    scheduler
                ),
                ReaderRegistry(networkMonitor, scheduler),
                ReaderKeyCleaner(storage.keyStore, scheduler),
                ReaderManager(networkMonitor, paymentRequestFactory, scheduler),
                ReaderUpdateManager(
                    storage.cache,
                    networkMonitor,
                    userAgentInfo,
                    platform.deviceInfo,
                    stateHolder,
                    loginState(authService),
                    scheduler
                ),
                IdleListener(scheduler),
                PowerListener(pm, scheduler),
                ReaderConfigurationAnalyticsReporter(analytics, scheduler, userAgentInfo)
            )

            val isLoggedIn = accountState(authService)
            // The same queue goes to both PaymentSession and ReaderStateStore, so requests made by
            // one side are visible to the other.
            val requests = ReaderActionQueue.create()
            val readerRepo = PaymentSession.create(
                applicationContext,
                networkMonitor,
                userAgentInfo,
                stateHolder,
                authService,
                analytics,
                paymentRequestFactory,
                requests,
                readerWithAuthAndPermissions,
                reader.getSession()
            )
            // This must run before ReaderStateStore is constructed, so the list the store receives
            // already holds the session's handlers.
            listenerList.addAll(readerRepo.handlers)

            // The three lambdas are stored, not called here, and run later for each address and
            // device. Each connectionFactory call makes its own ReaderUpdateFactory instance.
            // scannerFactoryProvider receives the store itself, which lets the scanner factory
            // call back into it.
            val readerStateStore = ReaderStateStore(
                listenerList,
                readerRepo,
                requests,
                reader.transport,
                storage.readerTable,
                readerFactory = { address, device ->
                    createReaderStateMachine(StateMachine.COMPANION, reader, scanner, address, device)
                }, connectionFactory = { address, device, stateMachine ->
                    val readerUpdates = ReaderUpdateFactory.create(analytics, applicationContext)
                    ReaderState.create(
                        address,
                        device,
                        stateMachine,
                        storage.readerTable,
                        paymentRequestFactory,
                        readerUpdates,
                        scheduler
                    )
                },
                scannerFactoryProvider = { readerStore ->
                    ScannerFactory.FACTORY.create(
                        readerStore,
                        analytics,
                        readerWithAuth,
                        storage.keyStore,
                        scanner,
                        isLoggedIn,
                        scheduler
                    )
                },
                accountFlow = isLoggedIn,
                dispatchQueue = scheduler
            )
            // Runs last, so the reader module connects to a store whose listeners and factories
            // are already in place.
            reader.connect(readerStateStore, readerRepo)
            return readerStateStore
        }
    }

    /**
     * Every state except Initial and NoUserProfile carries the Account it applies to.
     */
    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        object NoUserProfile : State() {
            override fun toString(): String = "NoUserProfile"
        }

        class Paused(val profile: Account) : State() {
            override fun toString(): String = "Paused"
        }

        class Loading(val profile: Account) : State() {
            override fun toString(): String = "Loading"
        }

        class Empty(val profile: Account) : State() {
            override fun toString(): String = "Empty"
        }

        /**
         * Holds both a list of reader summaries and a name-keyed map of entries. Nothing in this
         * type makes the two agree.
         */
        class HasReaders(
            val profile: Account,
            val readers: List<ReaderSummary>,
            val readersByName: Map<String, ReaderEntry>
        ) : State() {
            override fun toString(): String = "HasReaders"
        }
    }

    sealed class Action {
        object Start : Action() {
            override fun toString(): String = "Start"
        }

        object Stop : Action() {
            override fun toString(): String = "Stop"
        }

        /**
         * Carries a key together with the device and its state machine. This matches the (address,
         * device) pair handed to readerFactory.
         */
        class Save(val key: String, val data: Device, val session: StateMachine) : Action() {
            override fun toString(): String = "Save"
        }

        class Forget(val key: String) : Action() {
            override fun toString(): String = "Forget"
        }

        class ReaderStateChanged(val readerState: ReaderSummary) : Action() {
            override fun toString(): String = "ReaderStateChanged"
        }

        /**
         * The profile is nullable, so this action can also report that no account is present.
         */
        class ProfileStateChanged(val profile: Account?) : Action() {
            override fun toString(): String = "ProfileStateChanged"
        }

        /**
         * Holds (key, device) pairs together with the profile they are restored for.
         */
        class RestoreReaders(
            val readers: List<Pair<String, Device>>,
            val profile: Account
        ) : Action() {
            override fun toString(): String = "RestoreReaders"
        }
    }
}
