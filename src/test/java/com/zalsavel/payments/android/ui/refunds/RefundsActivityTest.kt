/*
 * Tests RefundsActivity from intent to result against a local payment backend that knows one card
 * payment of 2000. Before each test a new backend is started and a fresh RefundStore is put in
 * current. The companion binds RefundStore resolution in the component registry to that field, so
 * the screen's view model gets this store. The store's AuthService is a dynamic proxy that answers
 * only verifyAsync, with the verified flag. open builds and shows the screen and waits until
 * confirming is possible, and confirm clicks, waits for the activity to finish and returns the
 * parcelled result.
 */
package com.zalsavel.payments.android.ui.refunds

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import app.auth.AuthService
import app.core.StateHolder
import app.payment.PaymentReference
import app.refund2.DismissTexts
import app.refund2.FeedbackViewModel as CardPayment
import app.refund2.RefundStore
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import card.reader.PaymentRequestFactory
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import di.core.Component
import di.core.KeyTag
import feedback.FeedbackViewModel
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Currency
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
import res.R
import standin.payment.PaymentBackendStandIn
import testing.backendNetworkMonitor
import testing.testUserAgent
import testing.waitFor

/**
 * A refund of an earlier card payment, from RefundsActivity.IntentBuilder through
 * PaymentRefundsViewModel and the app.refund2 store to the payment backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RefundsActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Recreated in setUp, so every test starts with no recorded refunds and no failWith set.
     */
    private lateinit var backend: PaymentBackendStandIn

    /** What the merchant verification answers (the web login is the sign-in area's job). */
    private var verified = true

    /**
     * An amount of 2000 in minor units, shown as "20.00". The id matches the payment the backend
     * is given in setUp.
     */
    private val payment = CardPayment("card-payment-1", 2000, Currency.getInstance("EUR"), 1_700_000_000_000, "VISA", "4242")

    @Before
    fun setUp() {
        backend = PaymentBackendStandIn()
            .addPayment(PaymentBackendStandIn.CardPayment("card-payment-1", 2000, "VISA", "************4242"))
            .start()
        // Reassigned before each test, so the registry binding always resolves the store of the
        // current test.
        current = RefundStore.create(authService(), backendNetworkMonitor(context, backend), userAgent, stateHolder, texts, { object : providers.RefundProvider {} })
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun aConfirmedRefundIsRecordedByTheBackendAndReturned() {
        val activity = open(amount = 500)
        val screen = activity.findViewById<TextView>(R.id.amountTextView)!!.text.toString()
        // 500 is shown as "5.00", and the description shows the full 2000 payment as "20.00".
        assertTrue(screen, screen.contains("5.00"))
        assertTrue(activity.findViewById<TextView>(R.id.amountDescTextView)!!.text.toString().contains("20.00"))

        val payload = confirm(activity)

        val entry = (payload as FeedbackViewModel.Success).entry
        assertEquals("card-payment-1", entry.reference)
        assertEquals(500L, backend.refunds.single().amount)
        // The PaymentReference built from "order-7" reaches the backend under the apiReference
        // key.
        assertEquals("order-7", backend.refunds.single().references?.getString("apiReference"))
    }

    @Test
    fun aRefundAboveWhatWasPaidIsRefusedAndSaysSo() {
        // 2500 is more than the 2000 paid, so it is refused with the resource message, and nothing
        // is sent to the backend.
        val payload = confirm(open(amount = 2500))

        val error = (payload as FeedbackViewModel.Failure).error
        assertEquals(context.getString(R.string.refund_amount_exceeds_payment), error.message)
        assertTrue(backend.refunds.isEmpty())
    }

    @Test
    fun aSecondRefundMayTakeOnlyWhatIsLeft() {
        // After 1500, only 500 of 2000 is left: 600 is refused, and exactly 500 is allowed. The
        // backend therefore holds 1500 and 500 only.
        assertTrue(confirm(open(amount = 1500)) is FeedbackViewModel.Success)

        assertTrue(confirm(open(amount = 600)) is FeedbackViewModel.Failure)
        assertTrue(confirm(open(amount = 500)) is FeedbackViewModel.Success)
        assertEquals(listOf(1500L, 500L), backend.refunds.map { it.amount })
    }

    @Test
    fun withoutAnAmountThePaymentIsRefundedInFull() {
        // With a null amount open never calls setAmount, and the full 2000 is refunded.
        assertTrue(confirm(open(amount = null)) is FeedbackViewModel.Success)

        assertEquals(2000L, backend.refunds.single().amount)
    }

    @Test
    fun aRefusedVerificationFailsUnauthorisedWithoutReachingTheBackend() {
        // The proxy now answers verifyAsync with a Failure, and the store maps that to
        // Unauthorized before any backend call.
        verified = false

        val payload = confirm(open(amount = 500))

        assertTrue((payload as FeedbackViewModel.Failure).error is DismissTexts.Unauthorized)
        assertTrue(backend.refunds.isEmpty())
    }

    @Test
    fun backendErrorsAreNamed() {
        // failWith stays set across refunds until it is cleared: 401 gives Unauthorized and 500
        // gives ServerError. It is reset to null before the last case, so that case reaches the
        // backend.
        backend.failWith = 401
        assertTrue((confirm(open(amount = 500)) as FeedbackViewModel.Failure).error is DismissTexts.Unauthorized)
        backend.failWith = 500
        assertTrue((confirm(open(amount = 500)) as FeedbackViewModel.Failure).error is DismissTexts.ServerError)
        backend.failWith = null
        // card-payment-9 was never added to the backend, so the backend does not find it and the
        // refund fails NotFound.
        val unknown = CardPayment("card-payment-9", 2000, Currency.getInstance("EUR"), 0, "VISA", "4242")
        assertTrue((confirm(open(amount = 500, payment = unknown)) as FeedbackViewModel.Failure).error is DismissTexts.NotFound)
    }

    @Test
    fun theReceiptNumberAndTaxAreShownAndTheResultEchoesTheRequest() {
        val activity = open(amount = 500)

        val receipt = activity.findViewById<android.view.View>(R.id.receiptInfoContainer)!!
        assertEquals("R-42", receipt.findViewById<TextView>(R.id.infoValueTextView)!!.text.toString())
        // The tax amount of 100 given in open is shown as "1.00".
        assertTrue(activity.findViewById<TextView>(R.id.taxAmountTextView)!!.text.toString().contains("1.00"))
        confirm(activity)
        // The result echoes the request as a bundle, including the receipt number passed to the
        // builder.
        val request = shadowOf(activity).resultIntent.getBundleExtra("RefundsActivity::Result::Request")!!
        assertEquals("R-42", request.getString("RefundsActivity::Request::ReceiptNumber"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun anIntentWithoutTheCardPaymentIsRefused() {
        // setCardPayment is never called, so build throws.
        RefundsActivity.IntentBuilder(context).setReference(PaymentReference.PaymentReferenceBuilder("order-7").build()).build()
    }

    private fun open(amount: Long?, payment: CardPayment = this.payment): Activity {
        val builder = RefundsActivity.IntentBuilder(context)
            .setCardPayment(payment)
            .setReference(PaymentReference.PaymentReferenceBuilder("order-7").build())
            .setTaxAmount(100)
            .setReceiptNumber("R-42")
        // Leaving the amount unset is what asks for a refund of the whole payment.
        if (amount != null) builder.setAmount(amount)
        val activity = Robolectric.buildActivity(RefundsActivity::class.java, builder.build()).setup().get()
        val button = activity.findViewById<Button>(R.id.confirmRefundButton)!!
        // The button is enabled only once the screen is ready. Tests then read the screen or call
        // confirm.
        waitFor { button.isEnabled }
        return activity
    }

    private fun confirm(activity: Activity): FeedbackViewModel {
        activity.findViewById<Button>(R.id.confirmRefundButton)!!.performClick()
        waitFor { activity.isFinishing }
        // Failures come back as RESULT_OK too, so every outcome is read from the parcelled
        // FeedbackViewModel payload.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result: Intent = shadowOf(activity).resultIntent
        return result.getParcelableExtra("RefundsActivity::Result::Payload")!!
    }

    /**
     * Any AuthService call other than verifyAsync throws UnsupportedOperationException, so an
     * unexpected call on the service fails the test.
     */
    private fun authService(): AuthService =
        Proxy.newProxyInstance(AuthService::class.java.classLoader, arrayOf(AuthService::class.java)) { _, method, args ->
            if (method.name == "verifyAsync") {
                @Suppress("UNCHECKED_CAST")
                val done = args[1] as (Any) -> Unit
                // The answer is posted to the main scheduler instead of being given inside the
                // call, so the store gets it asynchronously, as it would from a real verification.
                Scheduler.main().post { done(if (verified) Success(Unit) else Failure(IOException("not verified"))) }
                // Null stands for the method's Unit or void return.
                null
            } else throw UnsupportedOperationException(method.name)
        } as AuthService

    private val userAgent = testUserAgent()

    private val stateHolder = object : StateHolder {
        override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Idle)
        override val config = null
    }

    private val texts = object : PaymentRequestFactory {
        override fun getString(category: PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = context.getString(resId)

        // Looks a string up by resource name. An unknown name gives id 0, which getString rejects
        // with an exception.
        override fun getStringByKey(category: PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) =
            context.getString(context.resources.getIdentifier(key, "string", context.packageName))
    }

    companion object {
        /** The store the refund screen's view model is given (PaymentsSdk binds its own). */
        internal var current: RefundStore? = null

        init {
            // The lambda reads current on each resolution instead of capturing it, so it always
            // returns the latest test's store. Resolving before any store is set fails on the null
            // check.
            Component.INSTANCE.getRegistry().bind(KeyTag(RefundStore::class.java)) { _, _ -> current!! }
        }
    }
}
