package app.payment.qr

import app.accessibility.ActivationState
import app.accessibility.ActivationViewModel
import app.accessibility.LinkProvider
import app.analytics.Analytics
import app.auth3.Account
import app.auth3.Address
import app.auth3.CurrencyCode
import app.auth3.MerchantSettings
import app.auth3.Region
import app.auth3.Timestamps
import app.auth3.TransactionConfig
import app.auth3.UserConfigImpl
import app.auth3.UserInfoData
import app.core.LocationFix
import app.core.StateHolder
import app.core.UserAgentInfo
import app.model.PaymentService
import app.model.QrcServerSetting
import app.model.createSession
import app.platform.Logger2
import app.prefs.FlagStore
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import payment.tracking.PaymentRequestBuilder
import payment.tracking.createRequest
import payments.model.PaymentMethod
import standin.qrc.QrcServiceStandIn

/**
 * J13: QR-code activation through QrcActivationManagerImpl, its ActivationScope and the
 * activation screens' ActivationViewModel, against the QR-code service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class QrcActivationManagerTest {
    private lateinit var server: QrcServiceStandIn
    private val flags = mutableMapOf<String, Boolean>()
    private val states = CopyOnWriteArrayList<DismissTexts.State>()

    @Before
    fun setUp() {
        server = QrcServiceStandIn()
        System.setProperty(QrcServerSetting.PROPERTY, server.baseUrl)
    }

    @After
    fun tearDown() {
        System.clearProperty(QrcServerSetting.PROPERTY)
        server.close()
    }

    @Test
    fun theMerchantSignsUpAndTheScreenTurnsReadyThenAcknowledged() {
        val manager = manager(LocationFix(-121.89, 37.33, 5.0))
        val viewModel = ActivationViewModel(UUID.randomUUID(), tracking(), manager.scope, LinkProvider { emptyMap() })
        viewModel.start()
        waitFor { manager.state.value is DismissTexts.State.Expired && viewModel.getState().value is ActivationState.Error }   // not started: no error to show

        viewModel.cancel()   // the screen's continue: starts activation under its id
        waitFor { viewModel.getState().value is ActivationState.Activating }
        server.completeOnboarding("PayPal")
        waitFor { viewModel.getState().value is ActivationState.Ready }
        assertEquals(false, (viewModel.getState().value as ActivationState.Ready).ready)

        viewModel.setAcknowledged(true)
        waitFor { (viewModel.getState().value as? ActivationState.Ready)?.ready == true }
        assertEquals(true, flags["org-1"])
    }

    @Test
    fun withoutALocationNothingIsRequestedAndActivationFailsAsNoLocation() {
        val manager = manager(null)
        waitFor { manager.state.value is DismissTexts.State.Expired }

        manager.scope.dispatch(ActivationScope.Action.Cancel(UUID.randomUUID()))
        waitFor { manager.scope.getState().value is ActivationScope.State.Failed }

        assertEquals(ViewedError.NoLocationAvailable, (manager.scope.getState().value as ActivationScope.State.Failed).error)
        assertEquals(DismissTexts.ViewedError.Cancelled, (manager.state.value as DismissTexts.State.Failed).error)
    }

    @Test
    fun aSignUpThatNeverComesStopsPollingAfterTwentyTwoRequests() {
        server.pollWaitMillis = 0
        val manager = manager(LocationFix(-121.89, 37.33, 5.0))
        waitFor { manager.state.value is DismissTexts.State.Expired }

        manager.dispatch(DismissTexts.Action.Start(UUID.randomUUID()))
        waitFor { states.any { it is DismissTexts.State.Retrying } && manager.state.value is DismissTexts.State.Expired }

        val attempts = states.filterIsInstance<DismissTexts.State.Retrying>().map { it.attempts }
        assertEquals((0..21).toList(), attempts)
        assertTrue(manager.scope.getState().value is ActivationScope.State.Stalled)
    }

    /** A merchant whose account lists this terminal and has QR-code payments not yet active. */
    private fun manager(location: LocationFix?): QrcActivationManagerImpl {
        val flagStore = object : FlagStore {
            override fun getFlag(key: String) = flags[key] ?: false
            override fun setFlag(key: String, value: Boolean): Boolean { flags[key] = value; return value }
        }
        val holder = object : StateHolder {
            override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Failed)
            override val config = location
        }
        val client = OkHttpClient()
        val manager = QrcActivationManagerImpl(
            { uuid, _ -> PaymentService.EMPTY.createSession(PaymentMethod.PayPal, uuid, client, logger) },
            flagStore, holder, MutableStateFlow.create<Account?>(account()), { true }, { false }, "terminal-1",
            Scheduler.create("activation"), logger, { onChange -> MutableStateFlow.create(DismissTexts.State.Pending, onChange) },
        )
        manager.state.addListener(StateListener { states += it }, Scheduler.create("states"))
        manager.dispatch(DismissTexts.Action.Stop)   // leaves Pending: the manager follows the account from here
        return manager
    }

    private fun account(): Account {
        val merchant = MerchantSettings(
            "u1", "Shop", "123", true, Region.EU, listOf(), CurrencyCode.USD, false, false, false, null, "en", false,
            null, listOf(), listOf(), null, null, 0L, 1, "en_US", Address.DE, setOf(), setOf(), null, null, "u1", "org-1",
            false, false, true, listOf(), true, "a@shop.example", null, null, null,
        )
        val userInfo = UserInfoData(
            CurrencyCode.USD, Locale.US, "Ann", "Shop", "a@shop.example", setOf("terminal-1"), setOf(), "u1", "", Address.DE, "en",
            Region.EU, merchant, "en_US", mapOf(),
        )
        return UserConfigImpl(userInfo, "h1", "h2", TransactionConfig(mapOf<CurrencyCode, Map<String, Timestamps>>(), 0L, setOf()))
    }

    private fun tracking(): PaymentRequestBuilder = PaymentRequestBuilder.createRequest(UUID.randomUUID(), PaymentMethod.PayPal,
        object : UserAgentInfo {
            override fun getUserAgent() = "test"
            override fun getAppVersion() = "1"
            override fun getProductName() = "sdk"
            override fun getSdkVersion() = "1"
            override fun getAppPackage() = "app.payments"
        }, Analytics.Builder(RuntimeEnvironment.getApplication()).build())

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    private companion object {
        val logger = Logger2.create("QrcActivationTest")
    }
}
