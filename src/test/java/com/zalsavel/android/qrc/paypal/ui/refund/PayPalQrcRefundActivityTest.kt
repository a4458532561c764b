/*
 * Drives PayPalQrcRefundActivity against QrcServiceStandIn. setUp creates and pays a 12.50 USD
 * PayPal payment under reference order-1. Each test opens the activity with intent extras, waits
 * for the confirm button to enable, clicks it, and reads the PayPalNortaDexResult the finishing
 * activity returns. The companion binds what the screen looks up into Component's registry,
 * including an Authenticator whose answers come from signIn and permitted. One test builds
 * PaymentViewModel from saved state to check how an interrupted refund resumes.
 */
package com.zalsavel.android.qrc.paypal.ui.refund

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.SavedStateHandle
import app.analytics.Analytics
import app.model.PaymentReferenceInterceptor
import app.model.PaymentService
import app.model.QrcServerSetting
import app.model.Request
import app.model.RefundEventSubscriber
import app.model.TestCheckout
import app.model.createSession
import app.network2.FlowType
import app.platform.Logger2
import app.refund.FlagStore
import app.refund.QrcRefundViewModel.RefundState
import app.refund.RefundConfig
import app.state2.MutableStateFlow
import app.authentication.Authenticator
import callbacks.EventSubscriber
import callbacks.RefundAmount
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import di.core.Component
import di.core.KeyTag
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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
import pay.qrc.refund.QrcRefundFailureReason
import payment.tracking.RefundRequestBuilder
import payment.tracking.createRefundRequest
import payments.model.Merchant
import payments.model.PaymentMethod
import paypal.PayPalNortaDexResult
import paypal.PaymentViewModel
import requirements.RequirementsViewModel
import standin.qrc.QrcServiceStandIn
import testing.testUserAgent
import testing.waitFor
import ui.R

/**
 * A QR-code refund through PayPalQrcRefundActivity, QrcRefundViewModel and the QR-code
 * service stand-in, with what QrcSdk binds made here (QrcSdk is not in the build yet).
 */
@RunWith(RobolectricTestRunner::class)
class PayPalQrcRefundActivityTest {
    private lateinit var server: QrcServiceStandIn
    private val client = OkHttpClient()
    private lateinit var paymentId: String

    @Before
    fun setUp() {
        server = QrcServiceStandIn()
        // The property named by QrcServerSetting.PROPERTY carries this test's server URL until
        // tearDown clears it.
        System.setProperty(QrcServerSetting.PROPERTY, server.baseUrl)
        server.completeOnboarding("PayPal")
        // The interceptor puts order-1 on the payment, the reference open() later passes to the
        // activity.
        val paying = client.newBuilder().addInterceptor(PaymentReferenceInterceptor("order-1")).build()
        val created = LinkedBlockingQueue<Any>()
        // One coffee at 12.50 makes a 1250-cent payment. Its callback result goes into a queue
        // polled for up to 10 seconds, and a null or non-Success result fails the cast below.
        PaymentService.EMPTY.createSession(PaymentMethod.PayPal, UUID.randomUUID(), paying, logger)
            .createPayment(TestCheckout(listOf(Triple("Coffee", 1L, 12.50))), Merchant(37.33, -121.89), Currency.getInstance("USD")) { created.put(it) }
        paymentId = ((created.poll(10, TimeUnit.SECONDS) as Success<*>).value as Request.Data).payload.sessionId
        // Marks the payment paid on the server before any refund is tried.
        server.pay(paymentId)
        // Companion fields outlive each test, so both answers are set back to granting here.
        signIn = Success(Unit)
        permitted = true
    }

    @After
    fun tearDown() {
        System.clearProperty(QrcServerSetting.PROPERTY)
        server.close()
    }

    @Test
    fun aConfirmedRefundIsMadeByTheServiceAndReturnedAsCompleted() {
        val activity = open(amount = 600)
        // 600 cents shows as 6.00 and the 1250-cent payment as 12.50.
        assertTrue(activity.text(R.id.refund_amount_description).contains("6.00"))
        assertTrue(activity.text(R.id.refund_amount_description).contains("12.50"))

        val payload = confirm(activity)

        assertTrue(payload.toString(), payload is PayPalNortaDexResult.Completed)
        assertEquals(600L, server.payment(paymentId).refunded)
    }

    @Test
    fun withoutAnAmountTheWholePaymentIsRefunded() {
        assertTrue(confirm(open(amount = null)) is PayPalNortaDexResult.Completed)
        // With no KEY_QRC_AMOUNT extra, the refund covers all 1250 cents.
        assertEquals(1250L, server.payment(paymentId).refunded)
    }

    @Test
    fun aRefundAboveWhatWasPaidFailsAsAmountTooHigh() {
        // 5000 cents exceeds the 1250 paid, so nothing is refunded.
        val payload = confirm(open(amount = 5000))

        assertTrue(reason(payload) is QrcRefundFailureReason.AmountTooHigh)
        assertEquals(0L, server.payment(paymentId).refunded)
    }

    @Test
    fun aDeclinedSignInAtConfirmationFailsWithoutRefunding() {
        // Only the activity-taking authenticate fails; permitted stays true, so the screen still
        // reaches its confirm button.
        signIn = Failure(IllegalStateException("declined"))

        val payload = confirm(open(amount = 600))

        assertTrue(reason(payload) is QrcRefundFailureReason.NotAuthenticated)
        assertEquals(0L, server.payment(paymentId).refunded)
    }

    @Test
    fun refusedRequirementsCloseTheScreenAsCanceled() {
        // With both answers refusing, the screen finishes without a click, still with RESULT_OK
        // but a Canceled payload.
        permitted = false
        signIn = Failure(IllegalStateException("declined"))

        val activity = Robolectric.buildActivity(PayPalQrcRefundActivity::class.java, intent("order-1", 600)).setup().get()
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(result(activity) is PayPalNortaDexResult.Canceled)
    }

    @Test
    fun aPaymentTheServiceDoesNotKnowFailsWithoutRefunding() {
        // order-9 matches no payment created in setUp.
        val activity = Robolectric.buildActivity(PayPalQrcRefundActivity::class.java, intent("order-9", 600)).setup().get()
        waitFor { activity.isFinishing }

        assertTrue(result(activity) is PayPalNortaDexResult.Failed)
        assertEquals(0L, server.payment(paymentId).refunded)
    }

    @Test
    fun aRefundRestoredWhileSigningInWaitsForTheServiceOnlyIfSignInHadSucceeded() {
        val payment = payments.model.PaymentResult(paymentId, "PAYPAL", "COMPLETED", 1250, 0, "USD")
        // The saved-state key includes the refund id, so each view model restores only the
        // ProcessingState stored under its own id.
        fun restored(refundId: UUID) = PaymentViewModel(
            SavedStateHandle(mapOf("QrcRefundViewModel#state#$refundId" to RefundState.ProcessingState(payment))),
            refundId, RefundConfig(RefundAmount.Specified(300), "order-1", "refund-1"))

        val unmarked = restored(UUID.randomUUID())
        unmarked.resumeRefund()
        // With no mark in the FlagStore, the restored refund falls back to ReadyState.
        assertTrue(unmarked.state.value is RefundState.ReadyState)

        val refundId = UUID.randomUUID()
        // With the mark set, resumeRefund carries on to the service, refunds 300 of the 1250 cents
        // and clears the mark.
        flags.mark(refundId.toString())
        val marked = restored(refundId)
        marked.resumeRefund()
        waitFor { marked.state.value is RefundState.CompletedState }
        assertEquals(300L, server.payment(paymentId).refunded)
        assertTrue(!flags.isMarked(refundId.toString()))
    }

    /**
     * KEY_QRC_AMOUNT is added only for a non-null amount.
     */
    private fun intent(reference: String, amount: Long?) =
        Intent(RuntimeEnvironment.getApplication(), PayPalQrcRefundActivity::class.java)
            .putExtra("KEY_QRC_CHECKOUT_ID", UUID.randomUUID())
            .putExtra("KEY_QRC_PAYMENT_REFERENCE_ID", reference)
            .putExtra("KEY_QRC_REFUND_REFERENCE_ID", "refund-1")
            .apply { if (amount != null) putExtra("KEY_QRC_AMOUNT", amount) }

    private fun open(amount: Long?): Activity {
        val activity = Robolectric.buildActivity(PayPalQrcRefundActivity::class.java, intent("order-1", amount)).setup().get()
        // setup() takes the activity through create, start and resume. The enabled confirm button
        // is what tests wait for before reading text or clicking.
        waitFor { activity.findViewById<Button>(R.id.confirm_refund_button)?.isEnabled == true }
        return activity
    }

    private fun confirm(activity: Activity): Parcelable {
        activity.findViewById<Button>(R.id.confirm_refund_button)!!.performClick()
        waitFor { activity.isFinishing }
        // Failed outcomes also finish with RESULT_OK, so the payload tells the outcomes apart.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return result(activity)
    }

    private fun result(activity: Activity): Parcelable =
        shadowOf(activity).resultIntent.getParcelableExtra("RESULT_EXTRA_PAYLOAD")!!

    private fun reason(payload: Parcelable): Any? =
        PayPalNortaDexResult.Failed::class.java.getDeclaredField("error").apply { isAccessible = true }.get(payload)

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    companion object {
        private val logger = Logger2.create("QrcRefundTest")
        // This is the same store the registry hands out for PayPal, so marks set in a test reach
        // the view model.
        private val flags = FlagStore()

        /** What the sign-in answers at confirmation, and whether it already grants the flow. */
        private var signIn: Result<*, *> = Success(Unit)
        private var permitted = true

        // Runs once when the class loads, binding into the process-wide registry.
        init {
            val registry = Component.INSTANCE.getRegistry()
            val userAgent = testUserAgent()
            val analytics = Analytics.Builder(RuntimeEnvironment.getApplication()).build()
            for (method in listOf(PaymentMethod.PayPal, PaymentMethod.Venmo)) {
                // Each builder is keyed by the method's string form and built from the UUID at
                // parameter 0.
                registry.bind(KeyTag(RefundRequestBuilder::class.java, method.toString())) { _, p ->
                    RefundRequestBuilder.createRefundRequest(p.get(0, UUID::class.java), method, userAgent, analytics)
                }
            }
            registry.bind(KeyTag(EventSubscriber::class.java, "PayPal")) { _, p ->
                RefundEventSubscriber(PaymentService.EMPTY.createSession(PaymentMethod.PayPal, p.get(0, UUID::class.java), OkHttpClient(), logger))
            }
            registry.bind(KeyTag(FlagStore::class.java, "PayPal")) { _, _ -> flags }
            registry.bind(KeyTag(RequirementsViewModel::class.java)) { _, _ ->
                object : RequirementsViewModel {
                    override val state = MutableStateFlow.create<RequirementsViewModel.RequirementsState>(
                        RequirementsViewModel.RequirementsState.Satisfied)
                }
            }
            registry.bind(KeyTag(Authenticator::class.java)) { _, _ ->
                object : Authenticator {
                    // Methods outside the expected flow throw UnsupportedOperationException. The
                    // two authenticate overloads call back at once with signIn and permitted.
                    override fun startLogin(activity: Activity) = throw UnsupportedOperationException()
                    override fun withPermissions(activity: Activity, flowType: FlowType, callback: ((Result<app.auth3.AuthData, Throwable>) -> Unit)?) = throw UnsupportedOperationException()
                    override fun startLoginAndCheck(activity: Activity, callback: ((Result<app.auth3.AuthData, Throwable>) -> Unit)?) = throw UnsupportedOperationException()
                    override fun hasPermissions(flowType: FlowType, callback: (Boolean) -> Unit) = throw UnsupportedOperationException()
                    override fun isLoggedIn() = throw UnsupportedOperationException()
                    override fun authenticate(activity: Activity, flowType: FlowType, callback: (Result<*, *>) -> Unit) = callback(signIn)
                    override fun authenticate(flowType: FlowType, callback: (Boolean) -> Unit) = callback(permitted)
                    override fun show(activity: Activity) = Unit
                }
            }
        }
    }
}
