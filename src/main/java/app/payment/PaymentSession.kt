/*
 * Declares a payment session that exposes its state as a flow, holds the reader listeners and
 * takes actions through dispatch. The companion's create builds the shared helpers and a fixed
 * list of reader listeners that all receive the same scheduler from services. It then returns a
 * TransactionsManagerImpl. That manager gets a lambda that builds one PaymentFlow per id and
 * payment reference, and a second lambda that reads the device identifier from the context.
 */
package app.payment

import android.content.Context
import app.auth.AuthService
import app.payment3.PaymentConfigurationManagerImpl
import app.payment3.ResponseParser
import app.core.StateHolder
import app.core.UserAgentInfo
import payment.datecs.ContinueTransactionHandler
import payment.datecs.DatecsReader
import payment.datecs.DatecsReaderManager
import payment.datecs.ReaderRegistry as DatecsReaderRegistry
import app.identity.DeviceInfoProvider
import app.network2.NetworkMonitor
import app.payment2.EventBus
import app.platform.Platform
import app.scheduler.Scheduler
import app.state.ConfigFactory
import app.state2.StateFlow
import app.analytics.Analytics as PaymentAnalytics
import card.reader.Analytics
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import java.io.File
import java.util.UUID

interface PaymentSession {
    val state: StateFlow<SessionState>
    val handlers: List<ReaderListener>

    fun dispatch(action: SessionAction)

    /**
     * The session is either empty or holds running and pending payment flows. toString gives only
     * the variant label, not the flows.
     */
    sealed class SessionState {
        object EmptySessionState : SessionState() {
            override fun toString(): String = "Empty"
        }

        class ActiveSessionState(
            val transactions: List<PaymentFlow>,
            val pendingTransactions: List<PaymentFlow>,
        ) : SessionState() {
            override fun toString(): String = "HasTransaction"
        }
    }

    sealed class SessionAction {
        class ScheduleTransaction(
            val startTime: Long,
            val transaction: PaymentReference,
            val deadline: Long,
        ) : SessionAction() {
            override fun toString(): String = "ScheduleTransaction"
        }

        class TransactionFinished(
            val transactionId: UUID,
        ) : SessionAction() {
            override fun toString(): String = "TransactionFinished"
        }
    }

    companion object FACTORY {
        /**
         * Lazy, so the scheduler is resolved on the first read of services rather than when the
         * companion loads. Every later read returns that same instance.
         */
        private val dependencies: Lazy<Scheduler> = store

        val services: Scheduler
            get() = dependencies.value

        fun create(
            context: Context,
            networkMonitor: NetworkMonitor,
            userAgent: UserAgentInfo,
            authRepository: StateHolder,
            organizationRepository: AuthService,
            datecsTerminalRepository: PaymentAnalytics,
            resources: PaymentRequestFactory,
            paymentFlowRepository: ReaderStateSource,
            paymentEventRepository: Analytics,
            transactionLogRepository: EventBus
        ): PaymentSession {
            // The selector, routing policy and platform are created once per session and shared by
            // every flow the manager builds.
            val applicationSelector = EmvApplicationSelector(resources)
            val routingPolicy = RoutingPolicy.FACTORY.create()
            val platform = Platform.DEFAULT
            // Keeps configuration in a payment.config file under the app's files directory. Its
            // state is handed to each PaymentFlow created below.
            val datecsStateWatcher = PaymentConfigurationManagerImpl(userAgent, platform, File(context.filesDir, "payment.config"), networkMonitor, ConfigFactory.forSession(organizationRepository), ResponseParser.factory.create())
            // The calendar provider runs on the main scheduler and is passed only to DatecsReader.
            val calendarProvider = TerminalCalendarProvider(ConfigFactory.forSession(organizationRepository), Scheduler.main())
            // Every listener that takes a scheduler gets services. Those that take configuration
            // get their own ConfigFactory result, forReader or forSession, from the same
            // organization repository.
            val readerRegistryList = listOf<ReaderListener>(
                ProtocolReaderRegistry(networkMonitor, userAgent, platform, authRepository, ConfigFactory.forReader(organizationRepository), resources, services),
                TransactionReaderRegistry(networkMonitor, userAgent, platform, authRepository, ConfigFactory.forSession(organizationRepository), resources, services),
                ReaderManager(networkMonitor, userAgent, platform, authRepository, ConfigFactory.forReader(organizationRepository), resources, services),
                PinEntranceReaderRegistry(datecsTerminalRepository, services),
                OnlinePinReporter(datecsTerminalRepository, services),
                ScaReaderRegistry(datecsTerminalRepository, services),
                ReaderRegistry4(datecsTerminalRepository, services),
                NoopReaderRegistry(services),
                ReaderRegistry(resources, services),
                CompletionReporter(resources, services),
                ReaderRegistry3(resources, services),
                ReaderRegistry2(resources, services),
                GratuityReaderRegistry(routingPolicy, resources, services),
                InstallmentReaderRegistry(resources, services),
                ContinueTransactionHandler.Companion.invoke(services),
                DatecsReaderRegistry(resources, services),
                DatecsReader.create(networkMonitor, calendarProvider, resources, services, ConfigFactory.forSession(organizationRepository)),
                DatecsReaderManager(networkMonitor, userAgent, platform, authRepository, ConfigFactory.forReader(organizationRepository), services),
                ReaderRegistry5(services),
            )
            // The flow lambda runs once per transaction, so each flow gets a fresh screen from
            // ScreenFactory while sharing the objects built above. The identifier lambda delays
            // the device lookup until the manager calls it.
            return TransactionsManagerImpl(readerRegistryList, services, { uuid, paymentReference ->
                val screen = ScreenFactory.creator.invoke(datecsTerminalRepository)
                PaymentFlow.create(uuid, paymentReference, datecsStateWatcher.state, paymentFlowRepository, screen, paymentEventRepository, applicationSelector, routingPolicy, resources)
            }, transactionLogRepository, { DeviceInfoProvider.getInstance().forContext(context).identifier() })
        }
    }
}
