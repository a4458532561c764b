/*
 * Lists the states the terminal flow can be in: connecting, refreshing device info, toggling card
 * reading, sessions, resets, reader settings and the card transaction steps. States outside a
 * transaction carry only the fields their step needs. Every state from TransactionPending on
 * implements CardTransactionState, so code can read device, status, settings and transaction from
 * any of them without knowing the subtype. Marker interfaces sort them further:
 * ScreenState.ErrorState marks the three failure states, WithCard marks states holding card and
 * result, UpdatableCardState marks three of those, and TransactionScreenState marks two.
 */
package flow

import app.payment.IndexedItem
import app.payment.Outcome
import card.reader.AccessibilityConfig
import card.reader.Device
import card.reader.ScreenState
import emv.Frame
import payment.datecs.ContinueTransactionHandler.CardInteractionStep
import payment.datecs.TransactionScreenState

/**
 * The states of the Datecs V1 terminal flow (app.statemachine.DatecsV1TerminalFlow, which names
 * them BaseState). None is a data class: a transition builds a new instance, and a handler that
 * keeps the state returns the same object.
 */
sealed class TerminalFlowState : ScreenState {
    /**
     * Every subtype inherits this, so a state logs as its bare class name, such as "ReaderReady"
     * or "Connecting", with none of its device, card or byte-array fields.
     */
    override fun toString(): String = javaClass.simpleName

    /**
     * The four objects are singletons without fields. No state defines equals, so class states
     * compare by reference: two separately built states with the same fields are not equal.
     */
    object Connecting : TerminalFlowState()
    class Connected(val device: Device) : TerminalFlowState()
    /**
     * These two error states keep no device, settings or status, unlike CardDetectionFailed, which
     * keeps all four transaction fields.
     */
    object ConnectionFailed : TerminalFlowState(), ScreenState.ErrorState
    object CommandFailed : TerminalFlowState(), ScreenState.ErrorState

    /**
     * These two take settings before status, the reverse of ReaderReady and the card-reading
     * states below, so positional construction must follow each class's own order.
     */
    class RefreshingDeviceInfo(val device: Device, val settings: AccessibilityConfig, val status: TerminalStatus) : TerminalFlowState()
    class DeviceInfoRefreshed(val device: Device, val settings: AccessibilityConfig, val status: TerminalStatus) : TerminalFlowState()

    /**
     * ReaderReady, CardReadingDisabled and CardReadingEnabled hold the same three fields.
     * TerminalStatus is immutable, so a change such as withCardPresent(true) needs a new state
     * built around the returned copy.
     */
    class ReaderReady(val device: Device, val status: TerminalStatus, val settings: AccessibilityConfig) : TerminalFlowState()
    class CardReadingDisabled(val device: Device, val status: TerminalStatus, val settings: AccessibilityConfig) : TerminalFlowState()
    class CardReadingEnabled(val device: Device, val status: TerminalStatus, val settings: AccessibilityConfig) : TerminalFlowState()
    /**
     * Disabling and Enabling add a reason string that CardReadingDisabled and CardReadingEnabled
     * do not have, so the reason is not carried into either of those.
     */
    class DisablingCardReading(
        val device: Device, val status: TerminalStatus, val settings: AccessibilityConfig, val reason: String
    ) : TerminalFlowState()
    class EnablingCardReading(
        val device: Device, val status: TerminalStatus, val settings: AccessibilityConfig, val reason: String
    ) : TerminalFlowState()

    /**
     * The session states keep only the device and the session string; status and settings are not
     * held here.
     */
    class StartingSession(val device: Device, val session: String) : TerminalFlowState()
    class SessionStarted(val device: Device, val session: String) : TerminalFlowState()
    /**
     * chunks is a list of byte arrays kept together with the command Frame and a context string;
     * the class does not join or check them.
     */
    class ReceivingSessionData(
        val device: Device, val session: String, val command: Frame, val chunks: List<ByteArray>, val context: String
    ) : TerminalFlowState()

    class ResettingReader(val device: Device, val reason: String) : TerminalFlowState()
    class ReaderReset(val device: Device, val reason: String) : TerminalFlowState()

    /** previousSettings are the ones in force; settings are being applied. */
    class ApplyingReaderSettings(
        val device: Device, val status: TerminalStatus, val previousSettings: AccessibilityConfig,
        val settings: AccessibilityConfig
    ) : TerminalFlowState()
    /**
     * Holds a single settings field, where ApplyingReaderSettings holds two.
     */
    class ReaderSettingsApplied(val device: Device, val status: TerminalStatus, val settings: AccessibilityConfig) : TerminalFlowState()
    /**
     * Keeps settings but no TerminalStatus, unlike ReaderSettingsApplied, so status is not carried
     * through this state.
     */
    class ReceivingReaderData(
        val device: Device, val settings: AccessibilityConfig, val command: Frame, val chunks: List<ByteArray>,
        val context: String
    ) : TerminalFlowState()

    /**
     * The four states from here to AwaitingTransactionUpdate hold exactly the CardTransactionState
     * fields. The transaction's card data changes through TerminalTransaction.withCardData, which
     * returns a new TerminalTransaction instead of altering this one.
     */
    class TransactionPending(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction
    ) : TerminalFlowState(), CardTransactionState
    class TransactionUpdated(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction
    ) : TerminalFlowState(), CardTransactionState
    class TransactionConfirmed(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction
    ) : TerminalFlowState(), CardTransactionState
    class AwaitingTransactionUpdate(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction
    ) : TerminalFlowState(), CardTransactionState

    /**
     * issuerData is nullable, so an online result can arrive without it. In
     * ProcessingOnlineResult, responseCode "00" gives approval true by default and "05" gives
     * false, unless approval is passed explicitly.
     */
    class AwaitingOnlineResult(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val request: ByteArray, val responseCode: String,
        val issuerData: ByteArray?
    ) : TerminalFlowState(), CardTransactionState

    /**
     * approval follows the authorisation response code ("00" approves, as in EMV tag 8A);
     * finalOutcome is set when the result ends the transaction without going back to the card.
     */
    class ProcessingOnlineResult(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val request: ByteArray, val responseCode: String,
        val issuerData: ByteArray?, val response: ByteArray, val authorizationCode: String,
        val approval: Boolean = responseCode == "00", val finalOutcome: Outcome? = null
    ) : TerminalFlowState(), CardTransactionState
    /**
     * Only request and approval survive here; responseCode, issuerData, response,
     * authorizationCode and finalOutcome are dropped.
     */
    class OnlineResultProcessed(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val request: ByteArray, val approval: Boolean
    ) : TerminalFlowState(), CardTransactionState
    /**
     * finalOutcome is nullable here and is not carried into IssuerScriptsProcessed, which keeps
     * only scriptResults.
     */
    class ProcessingIssuerScripts(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val scriptResults: List<ByteArray>, val finalOutcome: Outcome?
    ) : TerminalFlowState(), CardTransactionState
    class IssuerScriptsProcessed(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val scriptResults: List<ByteArray>
    ) : TerminalFlowState(), CardTransactionState

    /**
     * This state and AwaitingCompletion are the only two that also implement
     * TransactionScreenState.
     */
    class ReceivingTransactionData(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val command: Frame, val chunks: List<ByteArray>
    ) : TerminalFlowState(), CardTransactionState, TransactionScreenState
    /**
     * data is a single ByteArray, where ReceivingTransactionData held the command and a list of
     * chunks.
     */
    class TransactionDataReceived(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val data: ByteArray
    ) : TerminalFlowState(), CardTransactionState
    class AwaitingCompletion(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val outcome: Outcome
    ) : TerminalFlowState(), CardTransactionState, TransactionScreenState
    /** needsConfirmation: the receipt must be sent to the terminal before the transaction finishes. */
    class CompletingTransaction(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val card: List<ByteArray>?, val outcome: Outcome,
        val needsConfirmation: Boolean = false
    ) : TerminalFlowState(), CardTransactionState
    /**
     * Unlike CompletingTransaction, whose card list is nullable and which has needsConfirmation,
     * this keeps the outcome and a receipt ByteArray but no card.
     */
    class FinishingTransaction(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val outcome: Outcome, val receipt: ByteArray
    ) : TerminalFlowState(), CardTransactionState
    class TransactionFinished(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val outcome: Outcome
    ) : TerminalFlowState(), CardTransactionState

    /**
     * The three Sending states implement WithCard but not UpdatableCardState. Only
     * OnlineRequestSent, CardResultSent and CardUpdateSent implement UpdatableCardState.
     */
    class SendingOnlineRequest(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, override val card: List<ByteArray>, override val result: ByteArray,
        val request: ByteArray
    ) : TerminalFlowState(), CardTransactionState.WithCard
    class OnlineRequestSent(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, override val card: List<ByteArray>, override val result: ByteArray
    ) : TerminalFlowState(), UpdatableCardState
    class SendingCardResult(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, override val card: List<ByteArray>, override val result: ByteArray
    ) : TerminalFlowState(), CardTransactionState.WithCard
    class CardResultSent(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, override val card: List<ByteArray>, override val result: ByteArray
    ) : TerminalFlowState(), UpdatableCardState
    /**
     * update carries its own transactionId beside transaction, so the two ids are held separately.
     */
    class SendingCardUpdate(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, override val card: List<ByteArray>, override val result: ByteArray,
        val update: CardUpdate
    ) : TerminalFlowState(), CardTransactionState.WithCard
    class CardUpdateSent(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, override val card: List<ByteArray>, override val result: ByteArray
    ) : TerminalFlowState(), UpdatableCardState

    /**
     * card here is a plain field, not the WithCard one. These authorisation states hold no result
     * and are not WithCard states.
     */
    class AwaitingAuthorization(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val card: List<ByteArray>, val requiresConfirmation: Boolean
    ) : TerminalFlowState(), CardTransactionState
    class AuthorizationDataReceived(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val card: List<ByteArray>, val data: ByteArray,
        val requiresConfirmation: Boolean
    ) : TerminalFlowState(), CardTransactionState
    /**
     * outcome takes the place of data and requiresConfirmation, which are not carried into this
     * state.
     */
    class ConfirmingAuthorization(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val card: List<ByteArray>, val outcome: Outcome
    ) : TerminalFlowState(), CardTransactionState

    /** pendingOutcome: an outcome already known, which the flow resumes with once a card is detected. */
    class DetectingCard(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val amount: Long, val context: String,
        val pendingOutcome: Outcome? = null
    ) : TerminalFlowState(), CardTransactionState
    /**
     * The only error state that also implements CardTransactionState, so its device, status,
     * settings and transaction stay readable after a failed detection.
     */
    class CardDetectionFailed(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction
    ) : TerminalFlowState(), CardTransactionState, ScreenState.ErrorState
    /**
     * pendingOutcome is non-null here, unlike in DetectingCard, where it defaults to null;
     * cardRead is a plain flag beside it.
     */
    class ResumingWithOutcome(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val pendingOutcome: Outcome, val cardRead: Boolean
    ) : TerminalFlowState(), CardTransactionState
    /**
     * ReadingCard, RetryingCardRead and ReadingFallbackCard hold identical fields, so only the
     * class tells them apart in a when over the state.
     */
    class ReadingCard(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val amount: Long, val context: String
    ) : TerminalFlowState(), CardTransactionState
    class RetryingCardRead(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val amount: Long, val context: String
    ) : TerminalFlowState(), CardTransactionState
    class ReadingFallbackCard(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val amount: Long, val context: String
    ) : TerminalFlowState(), CardTransactionState
    /**
     * Carries the same amount and context as the reading states, plus the CardInteractionStep.
     */
    class CardholderVerification(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val cardInteractionStep: CardInteractionStep, val amount: Long,
        val context: String
    ) : TerminalFlowState(), CardTransactionState
    /**
     * records is a list of IndexedItem and chunks a list of byte arrays; both are kept as given,
     * with amount and context.
     */
    class CardRead(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val amount: Long, val records: List<IndexedItem>,
        val chunks: List<ByteArray>, val context: String
    ) : TerminalFlowState(), CardTransactionState

    /**
     * pendingFrames and metadata sit beside command and chunks; FramesCollected keeps all of these
     * except metadata.
     */
    class CollectingFrames(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val card: List<ByteArray>, val command: Frame,
        val chunks: List<ByteArray>, val pendingFrames: List<Frame>, val metadata: String
    ) : TerminalFlowState(), CardTransactionState
    class FramesCollected(
        override val device: Device, override val status: TerminalStatus, override val settings: AccessibilityConfig,
        override val transaction: TerminalTransaction, val card: List<ByteArray>, val command: Frame,
        val chunks: List<ByteArray>, val pendingFrames: List<Frame>
    ) : TerminalFlowState(), CardTransactionState
}
