/*
 * Drives PaymentPresenter with a session whose only flow starts at PresentCard and later fails as
 * canceled by the user, and records what the fake Terminal receives. Terminal keeps every
 * setContrast call in hints and every writeText call in spoken; its other members return empty
 * lists, null or nothing. The Transaction carries a high-contrast theme outcome and the
 * PaymentConfig uses euros. After onEvent hands the session to the presenter, and after each state
 * change, the main looper is idled so the work the presenter posted through Scheduler.main() has
 * finished before the assertions.
 */
package app.payment2

import android.os.Looper
import app.payment.CommandOutcome
import app.payment.PaymentError
import app.payment.PaymentFlow
import app.payment.PaymentReference
import app.payment.PaymentSession
import app.payment.ReaderProfiles
import app.payment.Setting
import app.payment.TerminalInfo
import app.payment.Transaction
import app.payment3.PaymentConfig
import app.readers.core.AccessibilityModeType
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.transaction.TouchBackend
import app.transaction.TouchSession
import card.reader.AccessibilityConfig
import card.reader.HighContrastTheme
import card.reader.ReaderListener
import card.reader.StateMachine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The payment presenter of a touch terminal follows the session's payments and speaks each
 * step that has words, with the amount in the currency's plurals, in the accessibility mode the
 * payment started with.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentPresenterTest {

    /** The touch terminal: what it is told to show and say. */
    private class Terminal : TouchBackend {
        /**
         * Each text written to the terminal, in order; the test checks the first entry and the
         * latest one.
         */
        val spoken = mutableListOf<String>()
        /**
         * One mode and contrast pair per setContrast call.
         */
        val hints = mutableListOf<Pair<AccessibilityModeType?, AccessibilityConfig>>()

        override fun setContrast(mode: AccessibilityModeType?, contrast: AccessibilityConfig) { hints += mode to contrast }
        override fun writeText(id: Long, text: CharSequence) { spoken += text.toString() }
        override fun readText(id: Long): String = id.toString()
        override fun sendRegions() {}
        override fun availableAccessibilityModes(): List<AccessibilityModeType> = emptyList()
        override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityConfig> = emptyList()
        override fun openSession(timeout: Long, unit: TimeUnit): TouchSession? = null
        override fun clear() {}
        override fun setEnabled(enabled: Boolean) {}
    }

    /**
     * A payment flow whose state only the test moves, through state.update; dispatch ignores every
     * event.
     */
    private class Flow(initial: PaymentFlow.PaymentState) : PaymentFlow {
        override val id: UUID = UUID.randomUUID()
        override val session: PaymentReference = PaymentReference.PaymentReferenceBuilder("order-1").build()
        override val state = MutableStateFlow.create(initial)
        override fun dispatch(event: PaymentFlow.PaymentEvent) {}
    }

    @Test
    fun eachPaymentStepIsSpokenWithTheAmountInTheModeThePaymentStartedWith() {
        val terminal = Terminal()
        val presenter = PaymentPresenter.create(RuntimeEnvironment.getApplication(), terminal, Scheduler.main())
        // 1_250 is the amount in minor units, which the expected speech renders as 12 euros 50
        // cents. The PayloadOutcome holding HighContrastBlackOnYellow is the source of the single
        // contrast hint asserted below.
        val transaction = Transaction.create(
            UUID.randomUUID(), 1_250, PaymentReference.PaymentReferenceBuilder("order-1").build(), Setting.Unset,
            true, false, false, CommandOutcome.PayloadOutcome(HighContrastTheme.HighContrastBlackOnYellow),
        )
        val config = ReaderProfiles.buildRequest(transaction, PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null))
        // A StateMachine proxy whose every call returns null, enough to construct the PresentCard
        // state.
        val machine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StateMachine::class.java)) { _, _, _ -> null } as StateMachine
        val reader = TerminalInfo("reader-1", app.payment.FakeReader.device(), null as card.reader.Level2?)
        val flow = Flow(PaymentFlow.PaymentState.PresentCard(config, reader, emptyList(), machine))
        // The session is active with this flow as its only payment.
        val sessions = MutableStateFlow.create<PaymentSession.SessionState>(PaymentSession.SessionState.ActiveSessionState(listOf(flow), emptyList()))

        // Hands the session to the presenter, which then follows the state of the session's flows.
        presenter.onEvent(object : PaymentSession {
            override val state = sessions
            override val handlers = emptyList<ReaderListener>()
            override fun dispatch(action: PaymentSession.SessionAction) {}
        })
        // Runs the tasks the presenter queued on the paused main looper.
        idle()

        // Exactly one hint: the high-contrast mode together with the theme taken from the
        // transaction's outcome.
        assertEquals(listOf(AccessibilityModeType.HighContrast to HighContrastTheme.HighContrastBlackOnYellow), terminal.hints)
        assertEquals(
            "<speak>Amount <say-as interpret-as=\"cardinal\">12</say-as> euros <say-as interpret-as=\"cardinal\">50</say-as> cents " +
                "Insert, swipe or tap the card.</speak>",
            terminal.spoken.single(),
        )

        // Moves the same flow to Failed with a user cancel; the cancel sentence must become the
        // latest spoken text.
        flow.state.update { PaymentFlow.PaymentState.Failed(config, PaymentError.CanceledByUserError(texts)) }
        idle()
        assertEquals("<speak>Payment canceled.</speak>", terminal.spoken.last())
    }

    /**
     * Resolves any string to its resource id or its key, which is enough to build the
     * CanceledByUserError.
     */
    private val texts = object : card.reader.PaymentRequestFactory {
        override fun getString(category: card.reader.PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = "$resId"
        override fun getStringByKey(category: card.reader.PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) = key
    }

    /**
     * Runs every task queued on Robolectric's paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
