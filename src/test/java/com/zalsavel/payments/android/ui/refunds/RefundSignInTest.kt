/*
 * Runs refunds through the SDK's AuthService signed in against a local sign-in server, with a
 * payment backend holding one 2000 card payment. The store is built from that signed-in service
 * and put in RefundsActivityTest.current, which the registry binding resolves when the refund
 * screen asks for a RefundStore. Each refund opens RefundsActivity, confirms, and then acts as the
 * browser: it reads the sign-in page the OAuth activity opens and hands the redirect back to it.
 * After the signed-in user on the server is switched, the same flow ends Unauthorized, and the
 * backend records only the first refund.
 */
package com.zalsavel.payments.android.ui.refunds

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import app.auth.AuthService
import app.auth.ServiceUrls
import app.core.StateHolder
import app.payment.PaymentReference
import app.refund2.DismissTexts
import app.refund2.FeedbackViewModel as CardPayment
import app.refund2.RefundStore
import app.state2.MutableStateFlow
import card.reader.PaymentRequestFactory
import com.zalsavel.android.auth.OAuthActivity
import feedback.FeedbackViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.util.Currency
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.R
import standin.payment.PaymentBackendStandIn
import standin.signin.SignInServer
import testing.backendNetworkMonitor
import testing.signedIn
import testing.testUserAgent
import testing.waitFor

/**
 * A refund with the SDK's own AuthService: the refund verifies the merchant through the OAuth web flow
 * against the sign-in stand-in, and a verification in which another user signs in refuses it.
 */
@RunWith(RobolectricTestRunner::class)
class RefundSignInTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Both servers start when the test object is built, and tearDown shuts them down and clears
     * the server property.
     */
    private val signIn = SignInServer().start()
    private val backend = PaymentBackendStandIn()
        .addPayment(PaymentBackendStandIn.CardPayment("card-payment-1", 2000, "VISA", "************4242")).start()

    @After
    fun tearDown() {
        backend.shutdown(); signIn.shutdown(); System.clearProperty(ServiceUrls.SERVER_PROPERTY)
    }

    @Test
    fun onlyTheSignedInMerchantCanVerifyARefund() {
        // RefundsActivityTest binds the key the screen resolves to the store it is given
        RefundsActivityTest.current = RefundStore.create(signedIn(context, signIn), backendNetworkMonitor(context, backend), userAgent, stateHolder, texts, { object : providers.RefundProvider {} })

        assertTrue(refund(500) is FeedbackViewModel.Success)

        // From here the server signs in a different user from the one the store was created with.
        signIn.signedInUser = signIn.users[1]
        val refused = refund(500)

        assertTrue((refused as FeedbackViewModel.Failure).error is DismissTexts.Unauthorized)
        // Only the first 500 reaches the backend. The refused refund stops at verification.
        assertEquals(listOf(500L), backend.refunds.map { it.amount })
    }

    /** Confirms a refund of [amount] and plays the browser's part of the verification. */
    private fun refund(amount: Long): FeedbackViewModel {
        // The intent carries no tax amount or receipt number. Only the payment, the reference and
        // the amount are set.
        val intent = RefundsActivity.IntentBuilder(context)
            .setCardPayment(CardPayment("card-payment-1", 2000, Currency.getInstance("EUR"), 1_700_000_000_000, "VISA", "4242"))
            .setReference(PaymentReference.PaymentReferenceBuilder("order-7").build()).setAmount(amount).build()
        val activity = Robolectric.buildActivity(RefundsActivity::class.java, intent).setup().get()
        val button = activity.findViewById<Button>(R.id.confirmRefundButton)!!
        // The confirm button is enabled once the screen is ready, and clicking it earlier could be
        // ignored.
        waitFor { button.isEnabled }
        button.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The OAuth activity is built from the intent the refund screen started, so it gets the
        // same extras.
        val oauth = Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // The URL the OAuth activity hands to the browser is fetched directly. Redirects are not
        // followed, so the response keeps the Location header that points back to the app.
        val page = URL(shadowOf(oauth.get()).nextStartedActivity.data!!.toString()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        // The Location target is sent back as an ACTION_VIEW intent through newIntent, just as a
        // browser returning to the app would deliver it.
        oauth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        waitFor { activity.isFinishing }
        // The result payload is read under the key the refund screen uses. It is null-checked, so
        // a missing payload fails here.
        return shadowOf(activity).resultIntent.getParcelableExtra<FeedbackViewModel>("RefundsActivity::Result::Payload")!!
    }

    private val userAgent = testUserAgent()

    /**
     * Idle state with no config, the minimum the store is created with.
     */
    private val stateHolder = object : StateHolder {
        override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Idle)
        override val config = null
    }

    /**
     * Both methods ignore the category and the format arguments. getStringByKey looks a string up
     * by resource name, and an unknown name gives id 0, which getString rejects with an exception.
     */
    private val texts = object : PaymentRequestFactory {
        override fun getString(category: PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = context.getString(resId)
        override fun getStringByKey(category: PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) =
            context.getString(context.resources.getIdentifier(key, "string", context.packageName))
    }
}
