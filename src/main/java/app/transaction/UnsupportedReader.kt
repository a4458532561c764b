package app.transaction

import app.payment.CommandOutcome
import app.payment.PaymentSession
import app.payment2.EventBus
import app.payment2.PaymentPresenter
import app.payment2.SpeechPlayer
import app.reader.ReaderStore
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature

/**
 * The reader module of a device without a built-in reader: it has no reader to create, connects
 * nothing, and payments start without an accessibility outcome.
 */
class UnsupportedReader(override val info: ReaderInfo) : ReaderModule {

    override val transport: PaymentPresenter = object : PaymentPresenter {
        override fun onEvent(event: PaymentSession) = Unit

        override val speechPlayer: SpeechPlayer = object : SpeechPlayer {
            override fun formatNumber(number: Long): String = number.toString()

            override fun setHint(mode: AccessibilityFeature?, config: AccessibilityConfig?) = Unit

            override fun speak(id: Long, text: CharSequence) = Unit
        }
    }

    override fun createReader(): Reader = throw UnsupportedOperationException("No built-in reader on ${info.name}")

    override fun connect(store: ReaderStore, session: PaymentSession) = Unit

    override fun getSession(): EventBus = object : EventBus {
        override val outcome: CommandOutcome = CommandOutcome.NoOutcome
    }
}
