/*
 * Runs QrcActivationManagerImpl against a local QR-code service whose base URL is put in a system
 * property for each test. The manager is reached directly, through its ActivationScope, through
 * ActivationViewModel, or through the activation activity. manager() stores flags in the shared
 * map and records every manager state in the states list. It then dispatches Stop so the manager
 * follows the merchant account. The companion's init registers bindings in the global Component
 * registry once per class load; the ActivationScope binding returns the static scope field, which
 * must be set before anything resolves it.
 */
package app.payment.qr

import android.app.Activity
import android.content.Intent
import android.widget.Button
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
import app.authentication.Authenticator
import app.core.LocationFix
import app.core.StateHolder
import app.model.PaymentService
import app.model.QrcServerSetting
import app.model.createSession
import app.network2.FlowType
import app.platform.Logger2
import app.prefs.FlagStore
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.qrc.paypal.ui.activation.PayPalQrcActivationActivity
import di.core.Component
import di.core.KeyTag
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.tracking.PaymentRequestBuilder
import payment.tracking.createRequest
import payments.model.PaymentMethod
import requirements.RequirementsViewModel
import standin.qrc.QrcServiceStandIn
import testing.testUserAgent
import testing.waitFor

/**
 * QR-code activation on PayPalQrcActivationActivity, and through QrcActivationManagerImpl,
 * its ActivationScope and the screens' ActivationViewModel, against the QR-code service stand-in
 * (what QrcSdk binds under "PayPal" is bound here).
 */
@RunWith(RobolectricTestRunner::class)
class QrcActivationManagerTest {
    /**
     * A new service is created in setUp and closed in tearDown, so no test sees another's
     * onboarding.
     */
    private lateinit var server: QrcServiceStandIn
    /**
     * Stores the FlagStore flags; tests expect the acknowledgement under the merchant's "org-1"
     * value.
     */
    private val flags = mutableMapOf<String, Boolean>()
    /**
     * The listener appends on a scheduler created in manager() while waitFor iterates;
     * copy-on-write iteration reads a snapshot without ConcurrentModificationException.
     */
    private val states = CopyOnWriteArrayList<DismissTexts.State>()

    @Before
    fun setUp() {
        server = QrcServiceStandIn()
        // Set before any manager or session is built in the test.
        System.setProperty(QrcServerSetting.PROPERTY, server.baseUrl)
    }

    @After
    fun tearDown() {
        // Clearing the property keeps the next test from inheriting this server's URL.
        System.clearProperty(QrcServerSetting.PROPERTY)
        server.close()
    }

    @Test
    fun theMerchantSignsUpAndTheScreenTurnsReadyThenAcknowledged() {
        // Any non-null fix lets activation go ahead; the null case is tested separately.
        val manager = manager(LocationFix(-121.89, 37.33, 5.0))
        val viewModel = ActivationViewModel(UUID.randomUUID(), tracking(), manager.scope, LinkProvider { emptyMap() })
        viewModel.start()
        waitFor { manager.state.value is DismissTexts.State.Expired && viewModel.getState().value is ActivationState.Error }   // not started: no error to show

        viewModel.cancel()   // the screen's continue: starts activation under its id
        waitFor { viewModel.getState().value is ActivationState.Activating }
        server.completeOnboarding("PayPal")
        waitFor { viewModel.getState().value is ActivationState.Ready }
        // After onboarding, the screen is Ready but not yet acknowledged.
        assertEquals(false, (viewModel.getState().value as ActivationState.Ready).ready)

        // Acknowledging turns ready true and writes true under "org-1" in the flag store.
        viewModel.setAcknowledged(true)
        waitFor { (viewModel.getState().value as? ActivationState.Ready)?.ready == true }
        assertEquals(true, flags["org-1"])
    }

    @Test
    fun theActivationScreenSetsUpAndClosesOnDone() {
        val manager = manager(LocationFix(-121.89, 37.33, 5.0))
        waitFor { manager.state.value is DismissTexts.State.Expired }
        // The registry's ActivationScope binding reads this field, so it must be set before the
        // activity is built.
        scope = manager.scope
        val screen = Robolectric.buildActivity(PayPalQrcActivationActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PayPalQrcActivationActivity::class.java)).setup().get()
        // The button is looked up again on every call instead of being kept, so later checks see
        // the current view.
        val button = { screen.findViewById<Button>(app.qrc.R.id.activation_continue) }
        waitFor { button() != null }

        // The first click starts activation, which shows up as a Retrying manager state.
        button().performClick()
        waitFor { manager.state.value is DismissTexts.State.Retrying }
        server.completeOnboarding("PayPal")
        waitFor { button().text == screen.getString(app.qrc.R.string.activation_done) }
        // After the button shows the done text, a second click finishes the screen and sets the
        // flag.
        button().performClick()

        waitFor { screen.isFinishing && flags["org-1"] == true }
    }

    @Test
    fun withoutALocationNothingIsRequestedAndActivationFailsAsNoLocation() {
        // The holder's config is null, so the manager has no location.
        val manager = manager(null)
        waitFor { manager.state.value is DismissTexts.State.Expired }

        // Cancel on the scope fails it with NoLocationAvailable, while the manager itself ends
        // Failed with Cancelled.
        manager.scope.dispatch(ActivationScope.Action.Cancel(UUID.randomUUID()))
        waitFor { manager.scope.getState().value is ActivationScope.State.Failed }

        assertEquals(ViewedError.NoLocationAvailable, (manager.scope.getState().value as ActivationScope.State.Failed).error)
        assertEquals(DismissTexts.ViewedError.Cancelled, (manager.state.value as DismissTexts.State.Failed).error)
    }

    @Test
    fun aSignUpThatNeverComesStopsPollingAfterTwentyTwoRequests() {
        // With a poll wait of 0 and onboarding never completed, each poll returns at once until
        // the manager gives up.
        server.pollWaitMillis = 0
        val manager = manager(LocationFix(-121.89, 37.33, 5.0))
        waitFor { manager.state.value is DismissTexts.State.Expired }

        manager.dispatch(DismissTexts.Action.Start(UUID.randomUUID()))
        waitFor { states.any { it is DismissTexts.State.Retrying } && states.last() is DismissTexts.State.Expired }

        val attempts = states.filterIsInstance<DismissTexts.State.Retrying>().map { it.attempts }
        // The range 0..21 holds 22 attempt numbers, counted from 0, before the manager returns to
        // Expired.
        assertEquals((0..21).toList(), attempts)
        waitFor { manager.scope.getState().value is ActivationScope.State.Stalled }
    }

    /** A merchant whose account lists this terminal and has QR-code payments not yet active. */
    private fun manager(location: LocationFix?): QrcActivationManagerImpl {
        // Unknown keys read as false; setFlag stores the value and returns it.
        val flagStore = object : FlagStore {
            override fun getFlag(key: String) = flags[key] ?: false
            override fun setFlag(key: String, value: Boolean): Boolean { flags[key] = value; return value }
        }
        // The holder's state is Failed, and its config is the location passed in, possibly null.
        val holder = object : StateHolder {
            override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Failed)
            override val config = location
        }
        val client = OkHttpClient()
        // Each session is created for the uuid it is given, on one OkHttpClient. "terminal-1"
        // matches the terminal set in account(). The state flow factory starts the manager in
        // Pending.
        val manager = QrcActivationManagerImpl(
            { uuid, _ -> PaymentService.EMPTY.createSession(PaymentMethod.PayPal, uuid, client, logger) },
            flagStore, holder, MutableStateFlow.create<Account?>(account()), { true }, { false }, "terminal-1",
            Scheduler.create("activation"), logger, { onChange -> MutableStateFlow.create(DismissTexts.State.Pending, onChange) },
        )
        // Every state the manager publishes is appended to states, in arrival order.
        manager.state.addListener(StateListener { states += it }, Scheduler.create("states"))
        manager.dispatch(DismissTexts.Action.Stop)   // leaves Pending: the manager follows the account from here
        return manager
    }

    private fun account(): Account {
        // The "org-1" organisation value here is the key the tests expect the acknowledgement flag
        // under.
        val merchant = MerchantSettings(
            "u1", "Shop", "123", true, Region.EU, listOf(), CurrencyCode.USD, false, false, false, null, "en", false,
            null, listOf(), listOf(), null, null, 0L, 1, "en_US", Address.DE, setOf(), setOf(), null, null, "u1", "org-1",
            false, false, true, listOf(), true, "a@shop.example", null, null, null,
        )
        // The terminal set contains "terminal-1", the id the manager is built with.
        val userInfo = UserInfoData(
            CurrencyCode.USD, Locale.US, "Ann", "Shop", "a@shop.example", setOf("terminal-1"), setOf(), "u1", "", Address.DE, "en",
            Region.EU, merchant, "en_US", mapOf(),
        )
        return UserConfigImpl(userInfo, "h1", "h2", TransactionConfig(mapOf<CurrencyCode, Map<String, Timestamps>>(), 0L, setOf()))
    }

    private companion object {
        val logger = Logger2.create("QrcActivationTest")
        /**
         * This is read by the ActivationScope binding; resolving it while null throws a
         * NullPointerException from !!.
         */
        var scope: ActivationScope? = null

        /**
         * A companion init runs when the test class is loaded, so the bindings exist before any
         * test.
         */
        init {
            val registry = Component.INSTANCE.getRegistry()
            registry.bind(KeyTag(ActivationScope::class.java, "PayPal")) { _, _ -> scope!! }
            // Each resolution builds a new tracking request with its own random id.
            registry.bind(KeyTag(PaymentRequestBuilder::class.java, "PayPal")) { _, _ -> tracking() }
            // Requirements are always reported as Satisfied.
            registry.bind(KeyTag(RequirementsViewModel::class.java)) { _, _ ->
                object : RequirementsViewModel {
                    override val state = MutableStateFlow.create<RequirementsViewModel.RequirementsState>(
                        RequirementsViewModel.RequirementsState.Satisfied)
                }
            }
            // Only isLoggedIn, both authenticate overloads and show are usable: the authenticate
            // overloads call back with success straight away, and the other methods throw.
            registry.bind(KeyTag(Authenticator::class.java)) { _, _ ->
                object : Authenticator {
                    override fun startLogin(activity: Activity) = throw UnsupportedOperationException()
                    override fun withPermissions(activity: Activity, flowType: FlowType, callback: ((Result<app.auth3.AuthData, Throwable>) -> Unit)?) = throw UnsupportedOperationException()
                    override fun startLoginAndCheck(activity: Activity, callback: ((Result<app.auth3.AuthData, Throwable>) -> Unit)?) = throw UnsupportedOperationException()
                    override fun hasPermissions(flowType: FlowType, callback: (Boolean) -> Unit) = throw UnsupportedOperationException()
                    override fun isLoggedIn() = true
                    override fun authenticate(activity: Activity, flowType: FlowType, callback: (Result<*, *>) -> Unit) = callback(Success(Unit))
                    override fun authenticate(flowType: FlowType, callback: (Boolean) -> Unit) = callback(true)
                    override fun show(activity: Activity) = Unit
                }
            }
        }

        /**
         * Builds a tracking request with a fresh random id, the test user agent and analytics
         * built on the Robolectric application.
         */
        fun tracking(): PaymentRequestBuilder = PaymentRequestBuilder.createRequest(UUID.randomUUID(), PaymentMethod.PayPal,
            testUserAgent(), Analytics.Builder(RuntimeEnvironment.getApplication()).build())
    }
}
