// PENDING (not compiled: src/test/pending). J4/J6 on the screens: CardPaymentActivity opened through its
// Builder under Robolectric, walked against a stand-in reader (FakeReader) over TransactionsManagerImpl and
// PaymentFlow: reader, present card, authorising, signature, approved; back asks to confirm and "Cancel payment"
// cancels on the reader; the finished payment returns ReaderChoice with its details to the host. Up to the approval it ran green on 2026-12-16 (the Finished step was added after, not run yet) with two scratch stand-ins: PaymentsSdk (printerState set
// to the session here; the real one reads it from the initialised SDK) and CardReadersActivity (not yet in the
// build). Move it to src/test/java once app/payment4 and CardPaymentActivity leave the excluded list, and
// hand the session to the SDK the way PaymentsSdk then allows.
package com.zalsavel.payments.android.ui.payment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import app.auth3.Account
import app.payment.ApplicationInfo
import app.payment.CommandOutcome
import app.payment.EmvApplicationSelector
import app.payment.FakeReader
import app.payment.PaymentFlow
import app.payment.PaymentReference
import app.payment.ReadResult
import app.payment.ReaderConfig
import app.payment.ReaderLifecycleEvent
import app.payment.ReaderStateSource
import app.payment.RoutingPolicy
import app.payment.ScreenFactory
import app.payment.SessionCommand
import app.payment.TestTexts
import app.payment.TransactionEvent2
import app.payment.TransactionsManagerImpl
import app.payment2.EventBus
import app.payment3.PaymentConfig
import app.payments.PaymentsSdk
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import card.reader.Analytics
import card.reader.ScreenState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy
import java.util.Currency
import app.payment3.PaymentSession as ConfigState

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CardPaymentWalkTest {
    private val texts = TestTexts()
    private val reader = FakeReader()
    private val account = Proxy.newProxyInstance(Account::class.java.classLoader, arrayOf(Account::class.java)) { _, _, _ -> throw UnsupportedOperationException() } as Account
    private val config = MutableStateFlow.create<ConfigState.State>(
        ConfigState.State.HasConfiguration(account, PaymentConfig(Currency.getInstance("EUR"), listOf(ApplicationInfo("EMV", "EUR", 10L, 100_000L)), false, null, null), false))
    private val readers = MutableStateFlow.create<ReaderStateSource.ReaderStateValue>(
        ReaderStateSource.ReaderStateValue.StateReady(listOf(ReaderConfig("reader-1", FakeReader.device(), null, true, reader))))
    private val session = TransactionsManagerImpl(emptyList(), Scheduler.main(), { uuid, reference ->
        PaymentFlow.create(uuid, reference, config, object : ReaderStateSource { override fun getState() = readers },
            ScreenFactory { _, _ -> }, object : Analytics { override val state = MutableStateFlow.create<Analytics.Result>(Analytics.Result.Finished) },
            EmvApplicationSelector(texts), RoutingPolicy.FACTORY.create(), texts)
    }, object : EventBus { override val outcome = CommandOutcome.NoOutcome }, { "ref-1" })

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(activity: AppCompatActivity, name: String) {
        idle()
        val frag = activity.supportFragmentManager.fragments.joinToString { it.javaClass.simpleName }
        println("== $name: fragments [$frag]")
        printViews(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("example.output", "example-output"), "$name.png").also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printViews(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("   ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }

    private fun open(): Pair<org.robolectric.android.controller.ActivityController<CardPaymentActivity>, app.payment.TransactionConfig> {
        PaymentsSdk.printerState = session
        val intent = CardPaymentActivity.Builder(RuntimeEnvironment.getApplication())
            .setReference(PaymentReference.PaymentReferenceBuilder("order-7").build()).setAmount(1250L).setEnableLogin(false).build()
        val controller = Robolectric.buildActivity(CardPaymentActivity::class.java, intent).setup()
        show(controller.get(), "1-start")
        val ready = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScreenState.PendingState::class.java)) { _, m, _ -> if (m.name == "toString") "Ready" else null } as ScreenState
        reader.show(ready)
        show(controller.get(), "2-reader")
        val payment = (reader.commands.single() as SessionCommand.TransactionStarted).transaction
        reader.show(FakeReader.state<ReaderLifecycleEvent>(payment))
        show(controller.get(), "3-present-card")
        reader.show(FakeReader.state<TransactionEvent2.CardRead>(payment))
        reader.show(FakeReader.state<ReadResult.RawResult>(payment))
        show(controller.get(), "4-authorising")
        return controller to payment
    }

    @Test
    fun walk() {
        val (controller, payment) = open()
        val activity = controller.get()
        reader.show(FakeReader.state<app.payment.SignatureEvent.SignatureRequired>(payment,
            values = arrayOf("getApplication" to app.payment.SelectedApplication("VISA CREDIT"), "isSignatureNeeded" to true)))
        show(activity, "5-signature")
        // TransactionMapper reads every text field of the approval (see PaymentStoreTest.approval()).
        val approval = app.payment.TransactionInfo("order-7", "reader-1", 0L, false, approved = true, signatureId = "7", authCode = "A1B2",
            pan = "4242", signatureData = "VISA", receipt = "A0000000031010", stan = "VISA CREDIT", hash = "J DOE", amount = "1.0",
            cardToken = "yes", transactionId = "8", terminalId = "DatecsV2", currency = "EUR", failure = PaymentReference.PaymentReferenceBuilder("order-7").build())
        reader.show(FakeReader.state<TransactionEvent2.Authorised>(payment, values = arrayOf("getTransactionInfo" to approval)))
        show(activity, "6-approved")
        reader.show(FakeReader.state<TransactionEvent2.Finished>(payment))
        idle()
        println("finishing=${activity.isFinishing} result=${shadowOf(activity).resultCode} payload=${shadowOf(activity).resultIntent?.getParcelableExtra<android.os.Parcelable>("CardPaymentActivity::Result::Payload")}")
    }

    @Test
    fun cancelAsksAndIsHonoured() {
        val (controller, payment) = open()
        val activity = controller.get()
        activity.onBackPressed()
        idle()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog?
        println("dialog: ${dialog?.isShowing} ${dialog?.findViewById<TextView>(android.R.id.message)?.text} [${dialog?.getButton(-1)?.text}] [${dialog?.getButton(-2)?.text}]")
        dialog!!.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        println("after confirm: reader got ${reader.commands.map { it.javaClass.simpleName }}")
        reader.show(FakeReader.state<TransactionEvent2.Cancelled>(payment, values = arrayOf("getError" to app.payment.PaymentError.CanceledByUserError(texts))))
        idle()
        println("finishing=${activity.isFinishing} result=${shadowOf(activity).resultCode} payload=${shadowOf(activity).resultIntent?.getParcelableExtra<android.os.Parcelable>("CardPaymentActivity::Result::Payload")}")
    }
}
