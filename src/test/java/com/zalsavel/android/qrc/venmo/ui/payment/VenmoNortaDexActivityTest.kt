/*
 * Runs a QR-code payment end to end against a QrcServiceStandIn. Each test starts its own service,
 * points QrcServerSetting.PROPERTY at it and completes onboarding for "Venmo". The screens look up
 * their collaborators in the Component registry under the "Venmo" tag, and the companion object's
 * initializer binds them once when the class loads. open launches a screen with a checkout and
 * waits for the QR image. Each test then acts on the service (scan, pay, expire) or on the
 * activity (back), and reads the activity's result intent.
 */
package com.zalsavel.android.qrc.venmo.ui.payment

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.widget.ImageView
import app.analytics.Analytics
import app.auth3.Account
import app.auth3.CurrencyCode
import app.auth3.UserInfo
import app.authentication.Authenticator
import app.connection.ConnectionMachine
import app.connection.InternalTransactionManager
import app.connection.QrcTransactionManager
import app.connection.QrcTransactionManagerInternal
import app.connection.TransactionManagerInternal
import app.connection.createTransactionManager
import app.core.LocationFix
import app.core.StateHolder
import app.feedback.ui.PaymentResult
import app.model.QrcServerSetting
import app.model.TestCheckout
import app.network2.FlowType
import app.platform.Logger2
import app.prefs.PaymentInfoSetting
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.qrc.paypal.ui.payment.VenmoPayPalNortaDexActivity
import di.core.Component
import di.core.KeyTag
import java.lang.reflect.Proxy
import java.util.UUID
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
import org.robolectric.Shadows.shadowOf
import payment.tracking.ActivationRequestBuilder
import payment.tracking.QrTracker
import payment.tracking.createRequest
import payment.tracking.createTracker
import payments.model.PaymentMethod
import requirements.RequirementsViewModel
import standin.qrc.QrcServiceStandIn
import testing.testUserAgent
import testing.waitFor

/**
 * Venmo: a QR-code payment through VenmoNortaDexActivity, its fragments and the SDK's
 * transaction manager against the QR-code service stand-in, with what QrcSdk binds under "Venmo"
 * made here (QrcSdk is not in the build yet).
 */
@RunWith(RobolectricTestRunner::class)
class VenmoNortaDexActivityTest {
    /**
     * A fresh service for each test, closed in tearDown.
     */
    private lateinit var server: QrcServiceStandIn

    @Before
    fun setUp() {
        server = QrcServiceStandIn()
        // Set before any screen opens, so the payment is created at this test's service.
        System.setProperty(QrcServerSetting.PROPERTY, server.baseUrl)
        server.completeOnboarding("Venmo")
    }

    @After
    fun tearDown() {
        // Cleared so that nothing run later reaches a service that is already closed.
        System.clearProperty(QrcServerSetting.PROPERTY)
        server.close()
    }

    @Test
    fun aPaidQrCodeClosesTheScreenWithTheReceipt() {
        // Opening the screen creates the payment at the service; single() also asserts that
        // exactly one was made.
        val activity = open(VenmoNortaDexActivity::class.java)
        val payment = server.allPayments.single()
        // The checkout's only line, quantity 1 at 12.50, arrives at the service as 1250.
        assertEquals(1250L, payment.amount)

        // Scanning and then paying completes the payment; waitFor keeps polling until the activity
        // is finishing.
        server.scan(payment.id)
        server.pay(payment.id)
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The receipt is read from the QRC payload extra of the result intent.
        val receipt = result(activity, "RESULT_EXTRA_PAYLOAD_QRC")
        assertTrue(receipt.toString(), receipt is PaymentResult.ReceiptResult)
    }

    @Test
    fun anExpiredQrCodeIsReportedAsATimeoutFailureToTheVenmoWithPayPalHost() {
        // The PayPal-hosted screen reports under two extras, the QRC payload and
        // KEY_PAYMENT_RESULT.
        val activity = open(VenmoPayPalNortaDexActivity::class.java)

        server.expire(server.allPayments.single().id)
        // Waits for the dismiss result, by which time the failure has been written under the
        // second key.
        waitFor { result(activity, "RESULT_EXTRA_PAYLOAD_QRC") is PaymentResult.DismissResult }

        val failure = result(activity, "KEY_PAYMENT_RESULT")
        assertTrue(failure.toString(), failure is nortadex.PaymentResult.FailedResult)
        // The failure's cause is read through its declared field, with isAccessible turned on.
        val cause = nortadex.PaymentResult.FailedResult::class.java.getDeclaredField("cause").apply { isAccessible = true }.get(failure)
        assertTrue(cause.toString(), cause is nortadex.PaymentFailureReason.TimeoutReason)
    }

    @Test
    fun backWhileTheQrCodeIsShownCancelsThePaymentAtTheService() {
        val activity = open(VenmoNortaDexActivity::class.java)
        val payment = server.allPayments.single()

        // Pressing back while the QR code is shown; waitFor blocks until the service has recorded
        // the payment's deletion, after which its status reads CANCELLED.
        activity.onBackPressed()
        waitFor { payment.id in server.deleted }

        assertEquals("CANCELLED", payment.status)
    }

    /**
     * Builds the intent with one checkout line, a random checkout id and reference "order-1", then
     * takes the activity through resume.
     */
    private fun open(screen: Class<out Activity>): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
            .putExtra("KEY_QRC_CHECKOUT", TestCheckout(listOf(Triple("Coffee", 1L, 12.50))))
            .putExtra("KEY_QRC_CHECKOUT_ID", UUID.randomUUID())
            .putExtra("KEY_QRC_REFERENCE_ID", "order-1")
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // The tests read server.allPayments right after this returns, so they rely on the payment
        // existing once the QR drawable is set.
        waitFor { activity.findViewById<ImageView>(qrc.R.id.qrcodeImage)?.drawable != null }
        return activity
    }

    /**
     * The !! fails the test with a NullPointerException when the extra is absent.
     */
    private fun result(activity: Activity, key: String): Parcelable =
        shadowOf(activity).resultIntent.getParcelableExtra(key)!!

    companion object {
        /**
         * Runs once, when the class loads and before any test, so all tests of the class share
         * these bindings and this manager.
         */
        init {
            val method = PaymentMethod.Venmo
            val logger = Logger2.create("VenmoPaymentTest")
            val registry = Component.INSTANCE.getRegistry()
            val userAgent = testUserAgent()
            val analytics = Analytics.Builder(RuntimeEnvironment.getApplication()).build()
            // Location state is Failed, and the holder carries a fixed LocationFix.
            val location = object : StateHolder {
                override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Failed)
                override val config = LocationFix(-121.89, 37.33, 5.0)
            }
            // A dynamic Proxy answers each call by looking up the method's name in values and
            // returns the type's simple name for toString. Any other method returns null, so an
            // unlisted method with a primitive return type would throw when null is unboxed.
            fun <T> stub(type: Class<T>, values: Map<String, Any>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ ->
                values[m.name] ?: if (m.name == "toString") type.simpleName else null })
            // An account whose user info has only a last name and USD as its currency.
            val account = stub(Account::class.java, mapOf("getUserInfo" to stub(UserInfo::class.java,
                mapOf("getLastName" to "Doe", "getCurrency" to CurrencyCode.USD))))
            val client = OkHttpClient()
            // The factory builds an inner transaction manager for each data it is given. The
            // timing Scheduler answers every delay with Idle. The account flow holds the stubbed
            // account.
            val qrcManager = QrcTransactionManager({ data -> createTransactionManager(ConnectionMachine, method, data,
                object : app.timing.Scheduler { override fun resolve(delayMs: Long) = app.timing.Scheduler.Outcome.Idle },
                client, location, { _, _, _ -> }, Scheduler.create("qrc"), logger) },
                MutableStateFlow.create<Account?>(account), Scheduler.main(), logger)
            // Start is dispatched before the manager is bound, so a screen receives a manager that
            // has already started.
            qrcManager.dispatch(QrcTransactionManagerInternal.Event.Start)
            val manager = InternalTransactionManager(qrcManager, Scheduler.main())
            // Reports the setting as off and ignores writes.
            val info = object : PaymentInfoSetting {
                override fun setEnabled(enabled: Boolean) = Unit
                override fun isEnabled() = false
            }
            registry.bind(KeyTag(TransactionManagerInternal::class.java, "Venmo")) { _, _ -> manager }
            registry.bind(KeyTag(PaymentInfoSetting::class.java, "Venmo")) { _, _ -> info }
            // The tracker and the request builder each take the UUID from binding parameter 0.
            registry.bind(KeyTag(QrTracker::class.java, "Venmo")) { _, p ->
                QrTracker.createTracker(p.get(0, UUID::class.java), method, userAgent, analytics) }
            registry.bind(KeyTag(ActivationRequestBuilder::class.java, "Venmo")) { _, p ->
                ActivationRequestBuilder.createRequest(p.get(0, UUID::class.java), method, userAgent, analytics) }
            // Bound without a tag; requirements always read as Satisfied.
            registry.bind(KeyTag(RequirementsViewModel::class.java)) { _, _ ->
                object : RequirementsViewModel {
                    override val state = MutableStateFlow.create<RequirementsViewModel.RequirementsState>(
                        RequirementsViewModel.RequirementsState.Satisfied)
                }
            }
            // Reports the user as logged in, and both authenticate calls succeed at once. The
            // login and permission calls throw, so any path that reaches them fails the test.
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
    }
}
