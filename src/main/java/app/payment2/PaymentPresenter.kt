/*
 * Defines the payment presenter contract. It takes PaymentSession events and exposes a speech
 * player, along with nested state types for transaction updates and for the spoken announcement
 * cycle, and the list of payment steps. The factory returns a PaymentsAccessibilityManager built
 * from a SpeechPlayer over the given TouchBackend, so callers depend only on this interface.
 */
package app.payment2

import android.content.Context
import app.payment.PaymentFlow
import app.payment.PaymentSession
import app.scheduler.Scheduler
import app.transaction.TouchBackend
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature

interface PaymentPresenter {
	fun onEvent(event: PaymentSession)

	val speechPlayer: SpeechPlayer

	sealed class TransactionState {
		class TransactionsChanged(
			val transactions: List<PaymentFlow>,
			private val previous: List<PaymentFlow>,
		) : TransactionState() {
			/**
			 * Logs only the sizes of the current and previous lists; nothing else in this class
			 * reads previous.
			 */
			override fun toString(): String {
				return "TransactionsChanged(${transactions.size}, ${previous.size})"
			}
		}

		class TransactionChanged(val state: PaymentFlow.PaymentState) : TransactionState() {
			override fun toString(): String {
				return "TransactionChanged($state)"
			}
		}
	}

	sealed class PaymentState {
		object Initial : PaymentState() {
			override fun toString() = "Initial"
		}

		class Initializing(
			val transactions: List<PaymentFlow>,
		) : PaymentState() {
			override fun toString() = "Initializing(${transactions.size})"
		}

		class NotActive(
			val transactions: List<PaymentFlow>,
		) : PaymentState() {
			override fun toString() = "NotActive(${transactions.size})"
		}

		/**
		 * Silence and Speaking both carry the active feature and config. Speaking adds the delay
		 * and the text, and its toString leaves the text out and logs only the transaction count.
		 */
		class Silence(
			val transactions: List<PaymentFlow>,
			val feature: AccessibilityFeature,
			val config: AccessibilityConfig,
		) : PaymentState() {
			override fun toString() = "Silence(${transactions.size})"
		}

		class Speaking(
			val transactions: List<PaymentFlow>,
			val feature: AccessibilityFeature,
			val config: AccessibilityConfig,
			val delayMillis: Long,
			val text: CharSequence,
		) : PaymentState() {
			override fun toString() = "Speaking(${transactions.size})"
		}
	}

	/**
	 * Every value here has a message entry in CurrencyPlurals.stateMessages.
	 */
	enum class Step {
		WaitingForCard,
		TryAnotherCard,
		PresentChip,
		ConfirmOnDevice,
		SelectApp,
		CardRead,
		Authorizing,
		WrongPin,
		LastPinAttempt,
		Approved,
		SignatureNoChip,
		SignatureChip,
		RemoveCard,
		Declined,
		Canceled,
	}

	companion object Factory {
		fun create(context: Context, stateHolder: TouchBackend, scheduler: Scheduler): PaymentPresenter {
			return PaymentsAccessibilityManager(context, SpeechPlayer.of(stateHolder), scheduler)
		}
	}
}
