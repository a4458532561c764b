/*
 * Turns payment session and payment flow changes into accessibility output: a hint and spoken SSML
 * prompts for a speech player. The session listener and each flow's listener turn changes into
 * TransactionState actions, which dispatchAction passes to reduce. reduce has one branch for each
 * PaymentState: Initial, Initializing, NotActive, Silence and Speaking. Each transition then
 * reaches mutate, which moves the flow listener onto the flows the new state holds and decides
 * whether to set, clear or keep the hint and whether to speak. A flow change is spoken by mapping
 * it to a Step and a CommandOutcome, then looking up a string resource for that step, with the
 * amount added for the card prompt.
 */
package app.payment2

import app.payment2.PaymentPresenter.PaymentState
import app.payment2.PaymentPresenter.Step
import app.payment2.PaymentPresenter.TransactionState
import android.annotation.SuppressLint
import android.content.Context
import android.icu.text.PluralRules
import app.payment.CardReadMethod
import app.payment.CommandOutcome
import app.payment.ReaderAction
import app.payment.PaymentError
import app.payment.PaymentFlow
import app.payment.PaymentSession
import payment.Strings
import app.payment.TransactionConfig
import app.platform.Logger2
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import java.util.Locale
import kotlin.math.pow

/**
 * settings is the Scheduler given to every addListener call, for the session and for each flow;
 * player is exposed as speechPlayer.
 */
class PaymentsAccessibilityManager(
    private val context: Context,
    player: SpeechPlayer,
    private val settings: Scheduler,
) : PaymentPresenter {

    /**
     * From here on, each session change becomes a TransactionsChanged action. Flows get their own
     * listener later, from mutate, once they appear in the reduced state.
     */
    override fun onEvent(session: PaymentSession) {
        session.state.addListener(paymentListener, settings)
    }

    /**
     * listens for changes to the [PaymentSession] of this flow.
     */
    private val paymentListener = object : StateListener<PaymentSession.SessionState> {
        // Only the empty and active session states produce an action; any other session state
        // leaves the reducer alone. An empty session is reported as two empty lists, which sends
        // every reducer branch to NotActive.
        override fun onChanged(sessionState: PaymentSession.SessionState) {
            if (sessionState is PaymentSession.SessionState.EmptySessionState) {
                dispatchAction(
                    TransactionState.TransactionsChanged(
                        emptyList(),
                        emptyList(),
                    ),
                )
            } else if (sessionState is PaymentSession.SessionState.ActiveSessionState) {
                // Passes both the transactions and the pending transactions, but the transactions
                // list alone decides the next state in every reducer.
                dispatchAction(
                    TransactionState.TransactionsChanged(
                        sessionState.transactions,
                        sessionState.pendingTransactions,
                    ),
                )
            }
        }
    }

    /**
     * listens for state changes of each tracked [PaymentFlow].
     */
    private val stateListener = object : StateListener<PaymentFlow.PaymentState> {
        // The action carries only the flow state, not which flow sent it, so the latest change
        // from any tracked flow decides the spoken step.
        override fun onChanged(paymentState: PaymentFlow.PaymentState) {
            dispatchAction(TransactionState.TransactionChanged(paymentState))
        }
    }

    /**
     * current state of this [PaymentsAccessibilityManager]; [mutate] reacts to every transition.
     */
    private val state = MutableStateFlow.create<PaymentState>(
        PaymentState.Initial,
    ) { previous, next ->
        mutate(previous, next)
    }

    /**
     * Builds the spoken amount. For example, 1234 with 2 fraction digits gives divisor 100,
     * integer 12 and fraction 34, and each part gets a plural resource chosen by the default
     * locale's PluralRules. Returns null when the currency has no CurrencyPlurals entry or a
     * plural category has no resource, so buildSpeech leaves the amount out instead of speaking
     * part of it.
     */
    @SuppressLint("NewApi")
    private fun formatAmount(transaction: TransactionConfig): CharSequence? {
        val fractionDigits = transaction.currency.defaultFractionDigits.toDouble()
        // 10 raised to the fraction digits: 2 digits give 100 and 0 digits give 1, so for a
        // currency with no minor units the fraction is always 0.
        val defaultFractionDigits = 10.0.pow(fractionDigits).toInt()
        val integer = transaction.amount / defaultFractionDigits
        val fraction = transaction.amount % defaultFractionDigits

        val writeBuilder = StringBuilder()
        val rules = PluralRules.forLocale(Locale.getDefault())
        // The value is a pair of resource maps keyed by plural category: first phrases major
        // units, second phrases minor units.
        val currencyPlurals = CurrencyPlurals.currencyPlurals[transaction.currency] ?: return null

        // A part that is zero or negative is skipped. So 1200 with divisor 100 speaks only 12
        // major units, and an amount of 0 leaves the builder empty before amountPhrase wraps it.
        if (integer > 0L) {
            // select returns the locale's category keyword for the number, such as one or other,
            // which picks the singular or plural resource.
            val resource = currencyPlurals.first[rules.select(integer.toDouble())] ?: return null
            // The count is wrapped in an SSML say-as cardinal element so it is read as a number.
            // The integer part goes through speechPlayer.formatNumber, while the fraction below is
            // inserted as its raw value.
            val cardinal = "<say-as interpret-as=\"cardinal\">${speechPlayer.formatNumber(integer)}</say-as>"
            writeBuilder.append(context.getString(resource, cardinal))
        }
        if (fraction > 0L) {
            val resource = currencyPlurals.second[rules.select(fraction.toDouble())] ?: return null
            val cardinal = "<say-as interpret-as=\"cardinal\">$fraction</say-as>"
            // The space separates minor units from major units when both are present; if the
            // integer part was skipped, the text starts with this space.
            writeBuilder.append(" ")
            writeBuilder.append(context.getString(resource, cardinal))
        }

        // Both parts, or an empty string, go into amountPhrase as its single argument.
        return context.getString(Strings.amountPhrase, writeBuilder.toString())
    }

    /**
     * Returns the delay and SSML text for step, or null when step is null or map has no resource
     * for it; createStepState then yields Silence instead of Speaking.
     */
    private fun buildSpeech(
        state: PaymentFlow.PaymentState,
        step: Step?,
        map: Map<Step, Int?>
    ): Pair<Long, CharSequence>? {
        val targetCommand = map[step]
        if (targetCommand != null) {
            // The map value is a string resource id, and its text forms the end of the utterance.
            val command = context.getString(targetCommand)
            val targetText = StringBuilder().apply {
                append("<speak>")
                // Only the waiting-for-card prompt announces the amount, and only for PresentCard,
                // whose session is the TransactionConfig that formatAmount reads. A null amount
                // leaves just the command.
                if (step == Step.WaitingForCard && state is PaymentFlow.PaymentState.PresentCard) {
                    val formattedAmount = formatAmount(state.session)
                    if (formattedAmount != null) {
                        append(formattedAmount)
                        append(" ")
                    }
                }
                append("$command</speak>")
            }
            Logger2.create("PaymentsAccessibilityManager").log("Playing: $targetText")

            // The first value of the pair reaches speechPlayer.speak as the delay argument, so
            // speech starts without delay.
            return Pair(0L, targetText)
        }
        return null
    }

    /**
     * Turns one flow change into the next PaymentState and keeps the current transaction list
     * unchanged. The outcome picks the path: no outcome goes to NotActive, a payload outcome uses
     * HighContrast with the payload as config, and a failed outcome uses Speech with its message
     * as config.
     */
    private fun resolveState(
        items: List<PaymentFlow>,
        action: TransactionState.TransactionChanged
    ): PaymentState {
        return when (val outcome = action.state.getHintType()) {
            is CommandOutcome.NoOutcome, null -> {
                PaymentState.NotActive(transactions = items)
            }

            is CommandOutcome.PayloadOutcome -> {
                createStepState(
                    step = action.state.toStep(),
                    items = items,
                    mode = AccessibilityFeature.HighContrast,
                    config = outcome.payload,
                    state = action.state,
                )
            }

            is CommandOutcome.FailedOutcome -> {
                createStepState(
                    step = action.state.toStep(),
                    items = items,
                    mode = AccessibilityFeature.Speech,
                    config = outcome.message,
                    state = action.state,
                )
            }
        }
    }

    /**
     * The feature chooses the resource table: HighContrast reads stateMessages and Speech reads
     * stateActions. The result is Speaking when that table gives text for the step and Silence
     * otherwise. Both keep feature and config so mutate can pass them to setHint.
     */
    private fun createStepState(
        step: Step?,
        items: List<PaymentFlow>,
        mode: AccessibilityFeature,
        config: AccessibilityConfig,
        state: PaymentFlow.PaymentState,
    ): PaymentState {
        val target = when (mode) {
            AccessibilityFeature.HighContrast -> CurrencyPlurals.stateMessages
            AccessibilityFeature.Speech -> CurrencyPlurals.stateActions
        }
        val speech = buildSpeech(state, step, target)
        return if (speech == null) {
            PaymentState.Silence(items, mode, config)
        } else {
            PaymentState.Speaking(items, mode, config, speech.first, speech.second)
        }
    }

    /**
     * From Initial only a session update moves the state. Flow changes cannot arrive yet, because
     * Initial holds no flows and mutate therefore attached stateListener to none.
     */
    private fun reduceIdle(state: PaymentState.Initial, action: TransactionState): PaymentState {
        return when (action) {
            is TransactionState.TransactionsChanged -> {
                if (action.transactions.isNotEmpty()) {
                    PaymentState.Initializing(action.transactions)
                } else {
                    PaymentState.NotActive(action.transactions)
                }
            }

            is TransactionState.TransactionChanged -> state
        }
    }

    /**
     * A non-empty list restarts Initializing with that list, and an empty one goes to NotActive.
     * The first flow change resolves to NotActive, Silence or Speaking.
     */
    private fun reduceItems(
        state: PaymentState.Initializing,
        action: TransactionState
    ): PaymentState {
        return when (action) {
            is TransactionState.TransactionsChanged -> {
                if (action.transactions.isNotEmpty()) {
                    PaymentState.Initializing(action.transactions)
                } else {
                    PaymentState.NotActive(action.transactions)
                }
            }

            is TransactionState.TransactionChanged -> {
                resolveState(state.transactions, action)
            }
        }
    }

    /**
     * Returns to Initializing only when the list grows from empty to non-empty. A non-empty list
     * that replaces another stays NotActive with the new list; for example, [a] followed by [a, b]
     * stays NotActive.
     */
    private fun reduceEmpty(state: PaymentState.NotActive, action: TransactionState): PaymentState {
        return when (action) {
            is TransactionState.TransactionsChanged -> {
                if (state.transactions.isEmpty() && action.transactions.isNotEmpty()) {
                    PaymentState.Initializing(action.transactions)
                } else {
                    PaymentState.NotActive(action.transactions)
                }
            }

            is TransactionState.TransactionChanged -> {
                resolveState(state.transactions, action)
            }
        }
    }

    /**
     * Feature and config carry over across list updates, so mutate sees Silence to Silence and
     * makes no setHint call; only an empty list leaves this state.
     */
    private fun reduceStep(state: PaymentState.Silence, action: TransactionState): PaymentState {
        return when (action) {
            is TransactionState.TransactionsChanged -> {
                if (action.transactions.isNotEmpty()) {
                    PaymentState.Silence(action.transactions, state.feature, state.config)
                } else {
                    PaymentState.NotActive(action.transactions)
                }
            }

            is TransactionState.TransactionChanged -> {
                resolveState(state.transactions, action)
            }
        }
    }

    /**
     * A list update keeps the same delay and text, so mutate finds the text unchanged and does not
     * speak again. A new utterance comes only from a flow change through resolveState.
     */
    private fun reduceResult(state: PaymentState.Speaking, action: TransactionState): PaymentState {
        return when (action) {
            is TransactionState.TransactionsChanged -> {
                if (action.transactions.isNotEmpty()) {
                    PaymentState.Speaking(
                        action.transactions,
                        state.feature,
                        state.config,
                        state.delayMillis,
                        state.text,
                    )
                } else {
                    PaymentState.NotActive(action.transactions)
                }
            }

            is TransactionState.TransactionChanged -> {
                resolveState(state.transactions, action)
            }
        }
    }

    /**
     * moves the flow listener to the flows that entered the state and updates the player.
     */
    internal fun mutate(previous: PaymentState, next: PaymentState) {
        // Initial holds no list, so its flows count as empty on either side of the transition.
        val previousTransactions = when (previous) {
            is PaymentState.Initial -> emptyList<PaymentFlow>()
            is PaymentState.Initializing -> previous.transactions
            is PaymentState.NotActive -> previous.transactions
            is PaymentState.Silence -> previous.transactions
            is PaymentState.Speaking -> previous.transactions
        }
        val nextTransactions = when (next) {
            is PaymentState.Initial -> emptyList<PaymentFlow>()
            is PaymentState.Initializing -> next.transactions
            is PaymentState.NotActive -> next.transactions
            is PaymentState.Silence -> next.transactions
            is PaymentState.Speaking -> next.transactions
        }
        // Flows that left the state lose stateListener and new flows gain it, matched with in
        // (equality). A flow present in both lists is neither removed nor added again.
        previousTransactions
            .filter { it !in nextTransactions }
            .forEach { transaction ->
                transaction.state.removeListener(stateListener)
            }
        nextTransactions
            .filter { it !in previousTransactions }
            .forEach { transaction ->
                transaction.state.addListener(stateListener, settings)
            }

        // Clears the hint only when entering NotActive from Initializing, Silence or Speaking;
        // Initial to NotActive and NotActive to NotActive make no player call.
        val wasInitial = previous is PaymentState.Initial
        if (next is PaymentState.NotActive && previous !is PaymentState.NotActive && !wasInitial) {
            speechPlayer.setHint(null, null)
        } else if (next is PaymentState.Silence) {
            // Silence sets the hint only when it comes from NotActive or Initializing; after
            // Silence or Speaking the player keeps the hint it already has.
            if (previous is PaymentState.NotActive || previous is PaymentState.Initializing) {
                speechPlayer.setHint(next.feature, next.config)
            }
        } else if (next is PaymentState.Speaking) {
            // Speaking sets the hint only when the previous state was neither Silence nor
            // Speaking. It speaks unless the previous state was Speaking with equal text; for
            // example, a list-only update from reduceResult keeps the text and stays quiet.
            val fromSilence = previous is PaymentState.Silence
            val fromSpeaking = previous is PaymentState.Speaking
            if (!fromSpeaking && !fromSilence) {
                speechPlayer.setHint(next.feature, next.config)
            }
            // The cast runs only when fromSpeaking is true, because || skips its right side when
            // the left side is already true.
            if (!fromSpeaking || (previous as PaymentState.Speaking).text != next.text) {
                speechPlayer.speak(next.delayMillis, next.text)
            }
        }
    }

    /**
     * Picks the reducer for the current state's type. This when, like the two in mutate, lists
     * every PaymentState type with no else, so a new type needs a branch in each.
     */
    internal fun reduce(
        state: PaymentState,
        action: TransactionState,
    ): PaymentState {
        return when (state) {
            is PaymentState.Initial -> reduceIdle(state, action)
            is PaymentState.Initializing -> reduceItems(state, action)
            is PaymentState.NotActive -> reduceEmpty(state, action)
            is PaymentState.Silence -> reduceStep(state, action)
            is PaymentState.Speaking -> reduceResult(state, action)
        }
    }
    /**
     * Exposes the constructor's player as the PaymentPresenter member; formatAmount and mutate
     * call the player through this property.
     */
    override val speechPlayer: SpeechPlayer = player

    /**
     * Reads the outcome that resolveState branches on. Failed, CheckingRequirements,
     * RequirementsDeniedState and LoadingPaymentInfo take it from transaction, and every other
     * state except Initial takes it from session. Initial has neither and returns null.
     */
    internal fun PaymentFlow.PaymentState.getHintType(): CommandOutcome? {
        return when (this) {
            is PaymentFlow.PaymentState.Approved -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.Authorizing -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.Canceling -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.CardPresented -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.Completed -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.Failed -> this.transaction.cardReaderMode
            is PaymentFlow.PaymentState.Initializing -> this.session.cardReaderMode
            PaymentFlow.PaymentState.Initial -> null
            is PaymentFlow.PaymentState.NoReaderAvailable -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.PaymentAppList -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.PinEntrance -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.Preparing -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.PresentCard -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.ReaderRebooting -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.ReaderUpdating -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.RemoveCard -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.RequireSignature -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.ReservingReader -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.SelectInstallmentState -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.SelectReaderState -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.SelectingGratuity -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.SelectingInstallment -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.SelectingPaymentApp -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.UpdateFailed -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.UploadingSignature -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.WaitingForGratuity -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.WaitingReaderConnected -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.WaitingReaderTurnedOn -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.WakingUpReader -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.WrongGratuityValue -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.WrongPin -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.AccessibilityConfiguration -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.CancelAccessibilityMode -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.AccessibilityConfigurationState -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.PreparingAccessibilityConfiguration -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.CheckingRequirements -> this.transaction.cardReaderMode
            is PaymentFlow.PaymentState.RequirementsDeniedState -> this.transaction.cardReaderMode
            is PaymentFlow.PaymentState.LoadingReaders -> this.session.cardReaderMode
            is PaymentFlow.PaymentState.LoadingPaymentInfo -> this.transaction.cardReaderMode
        }
    }

    /**
     * Maps a flow state to the Step whose prompt may be spoken, or to null when there is no
     * prompt. Some states map only in certain cases: Approved unless the card was read by chip,
     * Authorizing and PresentCard only when offline is not allowed, and CardPresented only for
     * contactless.
     */
    internal fun PaymentFlow.PaymentState.toStep(): Step? {
        val step = when (this) {
            is PaymentFlow.PaymentState.Approved -> {
                if (this.card != CardReadMethod.Chip) {
                    Step.Approved
                } else {
                    null
                }
            }

            is PaymentFlow.PaymentState.Authorizing -> {
                if (!this.session.isOfflineAllowed) {
                    Step.Authorizing
                } else {
                    null
                }
            }

            is PaymentFlow.PaymentState.CardPresented -> {
                if (this.card == CardReadMethod.Contactless) {
                    Step.CardRead
                } else {
                    null
                }
            }

            is PaymentFlow.PaymentState.Failed -> {
                // Cancellation-type errors, including network, empty response and empty payload,
                // give Canceled; any other error type gives Declined.
                when (val error = this.error) {
                    is PaymentError.CanceledByBackendError -> Step.Canceled
                    is PaymentError.CanceledByReaderError -> Step.Canceled
                    is PaymentError.CanceledByUserError -> Step.Canceled
                    is PaymentError.EmptyResponseError -> Step.Canceled
                    is PaymentError.NetworkError -> Step.Canceled
                    is PaymentError.SignatureCanceledError -> Step.Canceled
                    is PaymentError.SignatureTimeoutError -> Step.Canceled
                    is PaymentError.EmptyPayloadError -> Step.Canceled
                    is PaymentError.BackendError -> {
                        // A backend error counts as a cancel only when its detail is exactly
                        // USER_CANCEL; any other detail gives Declined.
                        if (error.detail == "USER_CANCEL") {
                            Step.Canceled
                        } else {
                            Step.Declined
                        }
                    }

                    else -> Step.Declined
                }
            }

            is PaymentFlow.PaymentState.PaymentAppList -> {
                Step.SelectApp
            }

            is PaymentFlow.PaymentState.PresentCard -> {
                if (this.session.isOfflineAllowed) {
                    null
                } else {
                    // The reader's requested action picks the prompt. Only ReaderAction.None gives
                    // WaitingForCard, the one step for which buildSpeech adds the amount.
                    when (this.session.entryMode) {
                        ReaderAction.TryAnotherCard -> Step.TryAnotherCard
                        ReaderAction.PresentChip -> Step.PresentChip
                        // An SCA challenge uses the same step as chip.
                        ReaderAction.ScaChallenge -> Step.PresentChip
                        ReaderAction.OnDeviceCVMRequired -> Step.ConfirmOnDevice
                        ReaderAction.None -> Step.WaitingForCard
                    }
                }
            }

            is PaymentFlow.PaymentState.RemoveCard -> {
                Step.RemoveCard
            }

            is PaymentFlow.PaymentState.RequireSignature -> {
                // Chip reads and all other reads get separate signature prompts.
                if (this.card == CardReadMethod.Chip) {
                    Step.SignatureChip
                } else {
                    Step.SignatureNoChip
                }
            }

            is PaymentFlow.PaymentState.WrongPin -> {
                // A locked PIN gets the last-attempt prompt instead of the plain wrong-PIN one.
                if (this.locked) {
                    Step.LastPinAttempt
                } else {
                    Step.WrongPin
                }
            }

            is PaymentFlow.PaymentState.Canceling,
            is PaymentFlow.PaymentState.Completed,
            is PaymentFlow.PaymentState.Initializing,
            is PaymentFlow.PaymentState.NoReaderAvailable,
            is PaymentFlow.PaymentState.Preparing,
            is PaymentFlow.PaymentState.ReservingReader,
            is PaymentFlow.PaymentState.UpdateFailed,
            is PaymentFlow.PaymentState.UploadingSignature,
            is PaymentFlow.PaymentState.WaitingReaderConnected,
            is PaymentFlow.PaymentState.WaitingReaderTurnedOn,
            is PaymentFlow.PaymentState.SelectReaderState,
            is PaymentFlow.PaymentState.WakingUpReader,
            is PaymentFlow.PaymentState.PinEntrance,
            is PaymentFlow.PaymentState.Initial,
            is PaymentFlow.PaymentState.SelectingPaymentApp,
            is PaymentFlow.PaymentState.SelectInstallmentState,
            is PaymentFlow.PaymentState.ReaderRebooting,
            is PaymentFlow.PaymentState.SelectingGratuity,
            is PaymentFlow.PaymentState.AccessibilityConfiguration,
            is PaymentFlow.PaymentState.SelectingInstallment,
            is PaymentFlow.PaymentState.WaitingForGratuity,
            is PaymentFlow.PaymentState.WrongGratuityValue,
            is PaymentFlow.PaymentState.CancelAccessibilityMode,
            is PaymentFlow.PaymentState.AccessibilityConfigurationState,
            is PaymentFlow.PaymentState.CheckingRequirements,
            is PaymentFlow.PaymentState.PreparingAccessibilityConfiguration,
            is PaymentFlow.PaymentState.LoadingReaders,
            is PaymentFlow.PaymentState.LoadingPaymentInfo,
            is PaymentFlow.PaymentState.ReaderUpdating,
            is PaymentFlow.PaymentState.RequirementsDeniedState,
            -> null
        }
        if (step != null) {
            Logger2.create("PaymentsAccessibilityManager").log("State $this -> Step $step")
        }
        return step
    }

    /**
     * applies [action] to the current state and logs the transition.
     */
    private fun dispatchAction(action: TransactionState) {
        // Both listeners reach the reducer only through here. reduce and the log are the only work
        // done inside transform; player calls and listener moves happen in mutate.
        state.update(
            transform = { current ->
                val next = reduce(current, action)
                Logger2.create("PaymentsAccessibilityManager")
                    .log("State: $current -> $next: Action: $action")
                next
            },
        )
    }
}
