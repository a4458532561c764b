/*
 * Walks card payments through CardPaymentActivity's screens by driving a real
 * TransactionsManagerImpl session against a scripted reader. The session, config and reader states
 * are fields, and JUnit builds a fresh instance for each test, so every test gets its own; the
 * @Before step puts that session into SdkStateRegistry before any activity is built. open()
 * launches the activity and pushes a ready state. It then takes the transaction from the only
 * command the reader received. Each test pushes reader states in the order a real payment would
 * and calls show() after each one, then asserts which fragment fills R.id.f_payment and which
 * texts are visible.
 */
package com.zalsavel.payments.android.ui.payment

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.auth3.Account
import app.payment.AmountType
import app.payment.ApplicationInfo
import app.payment.CommandOutcome
import app.payment.EmvApplicationSelector
import app.payment.FakeReader
import app.payment.PaymentError
import app.payment.PaymentFlow
import app.payment.PaymentReference
import app.payment.ReadResult
import app.payment.ReaderConfig
import app.payment.ReaderLifecycleEvent
import app.payment.ReaderStateSource
import app.payment.RoutingPolicy
import app.payment.ScreenFactory
import app.payment.SelectedApplication
import app.payment.SessionCommand
import app.payment.SignatureEvent
import app.payment.TestTexts
import app.payment.TransactionConfig
import app.payment.TransactionEvent2
import app.payment.TransactionInfo
import app.payment.TransactionsManagerImpl
import app.payment2.EventBus
import app.payment3.PaymentConfig
import app.payment4.ReaderSelection
import app.payments.PaymentsSdkState
import app.payments.SdkStateRegistry
import app.scheduler.Scheduler
import app.session.SessionManager
import app.state2.MutableStateFlow
import app.tracking.EventTracker
import card.reader.Analytics
import card.reader.ScreenState
import com.zalsavel.payments.android.models.view.SignatureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy
import testing.drawStroke
import testing.find
import java.util.Currency
import app.payment3.PaymentSession as ConfigState

/**
 * Card payments on the screens: CardPaymentActivity opened through its Builder, its store following the
 * SDK's payment session (TransactionsManagerImpl and PaymentFlow) against a stand-in reader
 * (FakeReader): reader, tip on the reader, present card, PIN, authorising, signature drawn and sent
 * to the reader, approved; the finished payment returns ReaderChoice with its details to the host.
 * Back asks to confirm and "Cancel payment" cancels on the reader.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CardPaymentWalkTest {
    /**
     * The same texts are passed to EmvApplicationSelector, to PaymentFlow and to the cancel error
     * in the second test, so the screens and the error resolve their strings from one source.
     */
    private val texts = TestTexts()
    /**
     * show() pushes a reader state into the session, and commands records what the session sent
     * back, in order; the tests read both ends.
     */
    private val reader = FakeReader()
    private val account = unused<Account>()
    /**
     * The configuration is already loaded when the activity opens: EUR as currency and a single
     * application entry, so no configuration screen comes first.
     */
    private val config = MutableStateFlow.create<ConfigState.State>(
        ConfigState.State.HasConfiguration(account, PaymentConfig(Currency.getInstance("EUR"), listOf(ApplicationInfo("EMV", "EUR", 10L, 100_000L)), false, null, null), false))
    /**
     * One ready reader named "reader-1" wraps the field reader; that name is what open() expects
     * on the connecting screen.
     */
    private val readers = MutableStateFlow.create<ReaderStateSource.ReaderStateValue>(
        ReaderStateSource.ReaderStateValue.StateReady(listOf(ReaderConfig("reader-1", FakeReader.device(), null, true, reader))))
    /**
     * The factory lambda gets the payment's uuid and reference and builds a fresh PaymentFlow each
     * time. Its ScreenFactory does nothing, its analytics state is already Finished, and the last
     * lambda always returns "ref-1".
     */
    private val session = TransactionsManagerImpl(emptyList(), Scheduler.main(), { uuid, reference ->
        PaymentFlow.create(uuid, reference, config, object : ReaderStateSource { override fun getState() = readers },
            ScreenFactory { _, _ -> }, object : Analytics { override val state = MutableStateFlow.create<Analytics.Result>(Analytics.Result.Finished) },
            EmvApplicationSelector(texts), RoutingPolicy.FACTORY.create(), texts)
    }, object : EventBus { override val outcome = CommandOutcome.NoOutcome }, { "ref-1" })

    /** The SDK's running state, as initialize registers it, with this test's payment session; the rest is not used by the screens. */
    @Before
    fun handTheSessionToTheSdk() {
        // Runs before each test, so the activity built in open() finds this test's session; each
        // unused() slot is a proxy that answers nothing.
        SdkStateRegistry.set(PaymentsSdkState(unused(), unused(), unused(), session, SessionManager.create(), unused(), unused(),
            EventTracker.create(app.analytics.Analytics.Builder(RuntimeEnvironment.getApplication()).build()), unused(), unused(), unused(), Scheduler.main(), unused()))
    }

    /**
     * Builds a java.lang.reflect.Proxy for interface T (a class type makes Proxy throw
     * IllegalArgumentException). toString returns the type's simple name and every other call
     * returns null, so a method with a primitive return type would throw NullPointerException when
     * called.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> if (m.name == "toString") T::class.java.simpleName else null } as T

    /**
     * Runs the main-looper tasks that are due now, so state posted by the session reaches the
     * fragments before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles first, so texts, fragment names and the picture all show the settled screen. It writes
     * the rendered window as card-payment-<name>.png under the example.output system property, or
     * under example-output if that is unset. It returns the visible texts for the test to check.
     */
    private fun show(activity: AppCompatActivity, name: String): List<String> {
        idle()
        val shown = mutableListOf<String>()
        printViews(activity.window.decorView, shown)
        println("== $name: ${activity.supportFragmentManager.fragments.joinToString { it.javaClass.simpleName }} $shown")
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, so this depends on the window laid out by
        // setup() at the configured 360×640 dp, xhdpi size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("example.output", "example-output"), "card-payment-$name.png").also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return shown
    }

    /**
     * Depth-first, in child order; isShown also checks ancestors, so texts inside hidden
     * containers are left out, and so are blank ones.
     */
    private fun printViews(view: View, shown: MutableList<String>) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) shown += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), shown)
    }

    /**
     * Simple class name of the fragment in R.id.f_payment; the !! throws if the container is
     * empty.
     */
    private fun screen(activity: AppCompatActivity) = activity.supportFragmentManager.findFragmentById(R.id.f_payment)!!.javaClass.simpleName

    /**
     * The amount is in minor units: 1250 becomes "€12.50" on the present-card screen. The
     * reference "order-7" comes back in the result.
     */
    private fun open(): Pair<ActivityController<CardPaymentActivity>, TransactionConfig> {
        val intent = CardPaymentActivity.Builder(RuntimeEnvironment.getApplication())
            .setReference(PaymentReference.PaymentReferenceBuilder("order-7").build()).setAmount(1250L).setEnableLogin(false).build()
        val controller = Robolectric.buildActivity(CardPaymentActivity::class.java, intent).setup()
        val activity = controller.get()
        show(activity, "1-searching")
        assertEquals("ReaderFragment", screen(activity))
        // This proxy implements both PendingState and TransactionEvent2.Idle, answers "Ready" to
        // toString and null to everything else. It moves the screen from searching to connecting.
        reader.show(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScreenState.PendingState::class.java, TransactionEvent2.Idle::class.java)) { _, m, _ -> if (m.name == "toString") "Ready" else null } as ScreenState)
        assertTrue(show(activity, "2-connecting").contains("reader-1"))
        // single() fails unless exactly one command was sent; the started transaction is returned
        // so later states are tied to this payment.
        return controller to (reader.commands.single() as SessionCommand.TransactionStarted).transaction
    }

    @Test
    fun aPaymentWalksThroughItsScreensAndReturnsItsDetailsToTheHost() {
        val (controller, payment) = open()
        val activity = controller.get()
        // Each pair names a getter of the pushed state and the value it returns; an Extra amount
        // type that is captured leads to the tipping screen.
        reader.show(FakeReader.state<TransactionEvent2.PaymentState>(payment, values = arrayOf("getAmountType" to AmountType.Extra, "getCount" to 1, "isCaptured" to true)))
        show(activity, "3-tip-on-reader")
        assertEquals("TippingFragment", screen(activity))
        reader.show(FakeReader.state<ReaderLifecycleEvent>(payment))
        assertTrue(show(activity, "4-present-card").containsAll(listOf("€12.50", "Tap, insert or swipe card")))
        reader.show(FakeReader.state<TransactionEvent2.CardRead>(payment))
        // After the card is read, this Amount state brings up PIN entry.
        reader.show(FakeReader.state<TransactionEvent2.Amount>(payment, values = arrayOf("getLimit" to 2)))
        show(activity, "5-pin")
        assertEquals("PinEntryFragment", screen(activity))
        reader.show(FakeReader.state<ReadResult.RawResult>(payment))
        show(activity, "6-authorising")
        assertEquals("CardProcessingFragment", screen(activity))

        // The application name the state carries, "VISA CREDIT", must appear on the signature
        // screen.
        reader.show(FakeReader.state<SignatureEvent.SignatureCaptured>(payment,
            values = arrayOf("getApplication" to SelectedApplication("VISA CREDIT"))))
        assertTrue(show(activity, "7-signature").contains("VISA CREDIT"))
        val pad = activity.findViewById<View>(R.id.f_payment).let { find<SignatureView>(it) }
        // A 31-point stroke on the pad; after Done the ReaderAttached command holds one tier of
        // exactly 31 points, so the points reach the reader in full.
        drawStroke(pad, 31)
        idle()
        find<Button>(activity.findViewById(R.id.f_payment)) { it.text == "Done" }.performClick()
        idle()
        // The signature goes out as the last command, with the payment's id as its requestId.
        val sent = reader.commands.last() as SessionCommand.ReaderAttached
        assertEquals(payment.id, sent.requestId)
        assertEquals(31, sent.detail.tiers.single().size)

        val approval = TransactionInfo("order-7", "reader-1", 0L, false, approved = true, signatureId = "7", authCode = "A1B2",
            pan = "4242", signatureData = "VISA", receipt = "A0000000031010", stan = "VISA CREDIT", hash = "J DOE", amount = "1.0",
            cardToken = "yes", transactionId = "8", terminalId = "DatecsV2", currency = "EUR", failure = PaymentReference.PaymentReferenceBuilder("order-7").build())
        // The Authorised state carries the approval; from it the result takes pan "4242" as
        // cardLast4Digits and authCode "A1B2" as authorizationCode.
        reader.show(FakeReader.state<TransactionEvent2.Authorised>(payment, values = arrayOf("getTransactionInfo" to approval)))
        show(activity, "8-approved")
        // Only Finished closes the activity, with RESULT_OK and a ReaderChoice under
        // "CardPaymentActivity::Result::Payload".
        reader.show(FakeReader.state<TransactionEvent2.Finished>(payment))
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableExtra<ReaderSelection>("CardPaymentActivity::Result::Payload") as ReaderSelection.ReaderChoice
        assertEquals("4242", result.reader.cardLast4Digits)
        assertEquals("A1B2", result.reader.authorizationCode)
        assertEquals("order-7", result.reader.reference.referenceId)
    }

    @Test
    fun backAsksToConfirmAndCancelPaymentCancelsOnTheReader() {
        val (controller, payment) = open()
        val activity = controller.get()
        // The card is present and read, so a payment is in progress when back is pressed.
        reader.show(FakeReader.state<ReaderLifecycleEvent>(payment))
        reader.show(FakeReader.state<TransactionEvent2.CardRead>(payment))
        activity.onBackPressed()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm dialog's positive button keeps the payment going; the negative button
        // cancels it.
        assertEquals("Do you want to cancel this payment?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Continue payment", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Cancelling sends CommandFailed for this payment, but the activity stays open until the
        // reader confirms.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(payment.id, (reader.commands.last() as SessionCommand.CommandFailed).requestId)
        assertTrue(!activity.isFinishing)

        // The reader's Cancelled state with a user-cancel error finishes the activity with
        // NoneSelection as its result.
        reader.show(FakeReader.state<TransactionEvent2.Cancelled>(payment, values = arrayOf("getError" to PaymentError.CanceledByUserError(texts))))
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(activity).resultIntent.getParcelableExtra<ReaderSelection>("CardPaymentActivity::Result::Payload") is ReaderSelection.NoneSelection)
    }
}
