package app.statemachine

import app.card.CardType
import app.descriptors.UpdateDescriptors.ResetDeviceResponse
import app.descriptors.UpdateDescriptors.SoftwareUpdateResponse
import app.payment.AmountType
import app.payment.CardInputMode
import app.payment.CardInsertedEvent
import app.payment.CardListEvent
import app.payment.ContactlessCardEvent
import app.payment.DeviceInfo
import app.payment.IndexedItem
import app.payment.InitializationFailedEvent
import app.payment.InstallmentOption
import app.payment.InstallmentSelectionSource
import app.payment.NoOpCardEvent
import app.payment.Outcome
import app.payment.PaymentError
import app.payment.PaymentEvent
import app.payment.PaymentStatus
import app.payment.PinEvent
import app.payment.ReadResult
import app.payment.ReadResult.DataResult
import app.payment.ReadResult.RawResult
import app.payment.ReadResultEvent
import app.payment.ReaderCardEvent
import app.payment.ReaderCommand
import app.payment.ReaderLifecycleEvent
import app.payment.ReaderOnlineEvent
import app.payment.Refund
import app.payment.SelectedApplication
import app.payment.SessionEvent.SessionFailed
import app.payment.Settlement
import app.payment.SignatureEvent.SignatureCaptured
import app.payment.SignatureEvent.SignatureRequired
import app.payment.SignatureEvent.SignatureSkipped
import app.payment.TerminalEvent
import app.payment.TerminalMessage
import app.payment.TerminalSignal
import app.payment.TierTable
import app.payment.TransactionConfig
import app.payment.TransactionEvent2
import app.payment.TransactionEvent2.Amount
import app.payment.TransactionEvent2.AmountLimit
import app.payment.TransactionEvent2.Approval
import app.payment.TransactionEvent2.Authorised
import app.payment.TransactionEvent2.Cancelled
import app.payment.TransactionEvent2.Completed
import app.payment.TransactionEvent2.Connected
import app.payment.TransactionEvent2.Declined2
import app.payment.TransactionEvent2.Finished
import app.payment.TransactionEvent2.Gratuity
import app.payment.TransactionEvent2.Idle
import app.payment.TransactionEvent2.Initialized
import app.payment.TransactionEvent2.Pairable
import app.payment.TransactionEvent2.PaymentState
import app.payment.TransactionEvent2.PaymentState.PaymentCard
import app.payment.TransactionEvent2.Prompt
import app.payment.TransactionEvent2.Started
import app.payment.TransactionInfo
import app.payment.Voided
import app.reader.session.ConfigurationBatchState
import app.reader.session.ConfigurationFailedState
import app.reader.session.ConfigurationFinishedState
import app.reader.session.ConfigurationResultState
import app.reader.session.ErrorInfo
import app.reader.session.SessionContext
import app.reader.session.SessionState
import app.storage2.CipherEngine
import app.update.PinByPassSupported
import app.update.ProtocolState
import app.update.ReaderSoftwareUpdate
import app.update.state.Failure2
import app.update.state.UpdateState.ActiveUpdate
import app.update.state.UpdateState.FailedUpdate
import app.update.state.UpdateState.RebootingUpdate
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import card.reader.CardReader
import card.reader.Device
import card.reader.Record
import card.reader.Record.RecordBuilder
import card.reader.ScreenState
import card.reader.Snapshot
import card.reader.StateMachine
import payment.datecs.CvmEvent
import payment.datecs.ReaderEvent
import payment.datecs.ReaderEvent.ReaderDataEvent
import payment.datecs.ReaderMessage.CardInteractionStep
import payment.datecs.SessionStartEvent
import payment.datecs.SessionStartedEvent

/**
 * Every reader state is declared inside this interface. BaseState is sealed, so its direct
 * subclasses are fixed at compile time and a when over BaseState can be exhaustive without else.
 * Each state overrides toString with a readable name, so logs show that name instead of the
 * default class@hash form.
 */
internal sealed interface ReaderState: StateMachine {
    /**
     * No state here is a data class, and none overrides equals or hashCode. Two class instances
     * are therefore equal only when they are the same object, even if every field matches. Object
     * states are single instances and can be compared with == or is. Class states should be
     * matched with is. Every constructor property is a val, so changing a field means building a
     * new instance.
     */
    sealed class BaseState : ScreenState {

        /**
         * An object, so every reference to Initial is the same instance and == works as a match.
         */
        object Initial : ReaderState.BaseState(),
            ScreenState.IdleState {
            override fun toString(): String = "Initial"
        }

        object Disconnecting : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "Disconnecting"
        }

        object Disconnected : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "Disconnected"
        }

        object AttachedToTransport: BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "AttachedToTransport"
        }

        object Connecting : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "Connecting"
        }

        object FallingInSleep : ReaderState.BaseState(),
            ScreenState.SuccessState {
            override fun toString(): String = "FallingInSleep"
        }

        object DeepSleep : ReaderState.BaseState(),
            ScreenState.SuccessState {
            override fun toString(): String = "DeepSleep"
        }

        /**
         * bytes holds the caller's array by reference, not a copy, so later writes to that array
         * show through this state. toString returns a fixed name and never prints the bytes.
         */
        class Sleeping(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.CancelledState {
            override fun toString(): String = "Sleeping"
        }

        /**
         * Same ownership rule as Sleeping: the array is shared with the caller, and toString does
         * not print it.
         */
        class WakingUp(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.PausedState {
            override fun toString(): String = "WakingUp"
        }

        /**
         * The array is shared with whoever built this state and is left out of toString.
         */
        class AwaitingAwake(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.PausedState {
            override fun toString(): String = "AwaitingAwake"
        }

        object Unauthorized : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "Unauthorized"
        }

        /**
         * pairingAuthCode may be null, so every reader of it has to handle the null case.
         * pairingAuthMode is private and cannot be read from outside this class. Neither value
         * appears in toString.
         */
        class PairingStarted(
            private val pairingAuthMode: Byte,
            val pairingAuthCode: ByteArray?,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "PairingStarted"
        }

        /**
         * nonces is stored by reference and is not printed by toString.
         */
        class ConfirmShared(
            val nonces: ByteArray,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "ConfirmShared"
        }

        /**
         * As in ConfirmShared, the nonce array is shared with the caller, and toString prints only
         * the state name.
         */
        class NonceShared(
            val nonces: ByteArray,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "NonceShared"
        }

        object InvalidKey : BaseState(),
            ScreenState.ClosedState {
            override fun toString(): String = "InvalidKey"
        }

        object DisplayingCheckValue : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "DisplayingCheckValue"
        }

        object CheckValueConfirmed : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "CheckValueConfirmed"
        }

        object CheckValueRejected : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "CheckValueRejected"
        }

        object CheckValueTimeout : BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "CheckValueTimeout"
        }

        object PairingFailed : BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "PairingFailed"
        }

        object PairingFinished : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "PairingFinished"
        }

        /**
         * cipher is nullable, so code taking it from this state must handle a state built without
         * one.
         */
        class VerifyKey(
            val cipher: CipherEngine?,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "VerifyKey"
        }

        object Unknown : ReaderState.BaseState(),
            ScreenState.TimeoutState {
            override fun toString(): String = "Unknown"
        }

        class EnableBarcodeScanner(
            override val config: Device,
            val cancelCommand: String,
            val sessionContext: SessionContext
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun toString(): String = "EnableBarcodeScanner"
        }

        class NotConfigured(
            override val config: Device,
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun toString(): String = "NotConfigured"
        }

        class ConfigurationStarting(
            override val config: Device,
            val cancelCommand: String,
            val sessionContext: SessionContext
        ) : ReaderState.BaseState(),
            ScreenState.WritingState {
            override fun toString(): String = "ConfigurationStarting"
        }

        class ConfigurationStarted(
            override val config: Device,
            override val sessionContext: SessionContext
        ) : ReaderState.BaseState(),
            SessionState {
            override fun toString(): String = "ConfigurationStarted"
        }

        class ConfigurationBatch(
            override val config: Device,
            override val sessionContext: SessionContext,
            override val commands: List<Record>,
            override val payloads: List<ByteArray>,
            override val context: String
        ) : ReaderState.BaseState(),
            ConfigurationBatchState {
            override fun toString(): String = "ConfigurationBatch"
        }

        class ConfigurationResult(
            override val config: Device,
            override val sessionContext: SessionContext,
            override val payloads: List<ByteArray>,
            override val context: String
        ) : ReaderState.BaseState(),
            ConfigurationResultState {
            override fun toString(): String = "ConfigurationResult"
        }

        class ConfigurationCommunicationFinished(
            override val config: Device,
            override val snapshots: Map<String, Snapshot>,
            override val softwareUpdate: ReaderSoftwareUpdate,
            override val pinByPassSupported: PinByPassSupported,
        ) : ReaderState.BaseState(),
            ConfigurationFinishedState {
            override fun toString(): String = "ConfigurationCommunicationFinished"
        }

        /**
         * This class is nested inside BaseState but does not extend it, so it is not one of
         * BaseState's sealed subtypes. A when over BaseState neither needs nor matches a branch
         * for it. Its toString appends error.name: an error named X prints
         * ConfigurationFailing(X).
         */
        class ConfigurationFailing(
            override val config: Device,
            val error: ErrorInfo,
            val cancelCommand: String
        ) : ScreenState.WritingState {
            override fun toString(): String = "ConfigurationFailing(" + error.name + ")"
        }

        /**
         * Like ConfigurationFailing, this is nested in BaseState without extending it. Its
         * toString appends errorInfo.name: an error named X prints ConfigurationFailed(X).
         */
        class ConfigurationFailed(
            override val config: Device,
            override val errorInfo: ErrorInfo
        ) : ConfigurationFailedState {
            override fun toString(): String = "ConfigurationFailed(" + errorInfo.name + ")"
        }

        /**
         * Not a BaseState subtype. It pairs the device config with a ProtocolState and has no
         * reader yet.
         */
        class FetchUpdateDescriptors(
            override val config: Device,
            override val protocolState: ProtocolState
        ) : SoftwareUpdateResponse {
            override fun toString(): String = "FetchUpdateDescriptors"
        }

        /**
         * Not a BaseState subtype. commands and payloads are separate lists held by reference.
         */
        class FetchUpdateDescriptorsBatch(
            override val config: Device,
            override val protocolState: ProtocolState,
            override val commands: List<Record>,
            override val payloads: List<ByteArray>,
            override val context: String
        ) : ResetDeviceResponse {
            override fun toString(): String = "FetchUpdateDescriptorsBatch"
        }

        /**
         * Not a BaseState subtype. session and reader are plain vals, not overrides, so only code
         * that knows this exact type can read them.
         */
        class FetchingBatteryStats(
            override val config: Device,
            val session: ProtocolState,
            val reader: CardReader
        ) : ScreenState.WritingState {
            override fun toString(): String = "FetchingBatteryStats"
        }

        /**
         * Same shape as FetchingBatteryStats. session and reader can be read only through this
         * concrete type.
         */
        class FetchingCardPresenceStats(
            override val config: Device,
            val session: ProtocolState,
            val reader: CardReader
        ) : ScreenState.WritingState {
            override fun toString(): String = "FetchingCardPresenceStats"
        }

        class Configured(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun toString(): String = "Configured"
        }

        /**
         * Carries timeoutId on top of the fields of Ready, which has the same config, reader and
         * session but no timeoutId.
         */
        class SwitchingToReady(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun toString(): String = "SwitchingToReady"
        }

        class Ready(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState
        ) : ReaderState.BaseState(),
            ScreenState.PendingState,
            Idle {
            override fun toString(): String = "Ready"
        }

        /**
         * Same pattern as SwitchingToReady: WaitingForAmount has the same fields minus timeoutId.
         */
        class SwitchingToWaitingForAmount(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            ScreenState.DoneState {
            override fun toString(): String = "SwitchingToWaitingForAmount"
        }

        class WaitingForAmount(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState
        ) : ReaderState.BaseState(),
            ScreenState.DoneState,
            Idle {
            override fun toString(): String = "WaitingForAmount"
        }

        /**
         * Holds timeoutId along with config, reader and session. The update states that share
         * these fields do not carry it.
         */
        class SwitchingToUpdating(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            override fun toString(): String = "SwitchingToUpdating"
        }

        class UpdateStarted(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState
        ) : ReaderState.BaseState(),
            ActiveUpdate,
            Idle {
            /**
             * config.id is part of the name, so log lines from update states say which reader they
             * belong to. A reader with id 7 prints UpdateStarted [7].
             */
            override fun toString(): String = "UpdateStarted [" + config.id + "]"
        }

        class UpdateBatch(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState
        ) : ReaderState.BaseState(),
            ActiveUpdate,
            Idle {
            override fun toString(): String = "UpdateBatch [" + config.id + "]"
        }

        /**
         * transaction defaults to null, so an update batch can be built with no transaction
         * attached. Readers of this field must allow for null.
         */
        class UpdateBatching(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            val builder: RecordBuilder,
            val transaction: TransactionConfig? = null
        ) : ReaderState.BaseState(),
            ActiveUpdate,
            Idle {
            override fun toString(): String = "UpdateBatching [" + config.id + "]"
        }

        class UpdateFailed(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val failure: Failure2
        ) : ReaderState.BaseState(),
            FailedUpdate,
            Idle {
            override fun toString(): String = "UpdateFailed [" + config.id + "]"
        }

        /**
         * Holds a RecordBuilder in addition to the fields of UpdateApplying and
         * UpdateReconnecting. Unlike the active update states, its toString does not include
         * config.id.
         */
        class UpdateRebooting(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            val builder: RecordBuilder
        ) : ReaderState.BaseState(),
            RebootingUpdate {
            override fun toString(): String = "UpdateRebooting"
        }

        class UpdateApplying(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState
        ) : ReaderState.BaseState(),
            RebootingUpdate {
            override fun toString(): String = "UpdateApplying"
        }

        class UpdateReconnecting(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState
        ) : ReaderState.BaseState(),
            RebootingUpdate {
            override fun toString(): String = "UpdateReconnecting"
        }

        class TransactionStarted(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            Started {
            override fun toString(): String = "TransactionStarted"
        }

        class TransactionStoppingToSelectAccessibilityMode(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val prompt : AccessibilityFeature,
            val entries : List<AccessibilityConfig>
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun toString(): String = "TransactionStoppingToSelectAccessibilityMode"
        }

        class SelectingAccessibilityMode(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val prompt : AccessibilityFeature,
            override val entries : List<AccessibilityConfig>
        ) : ReaderState.BaseState(),
            Gratuity {
            override fun toString(): String = "SelectingAccessibilityMode"
        }

        /**
         * Nested in BaseState without extending it, so it is not a BaseState subtype. Unlike most
         * gratuity states, cardType here is a CardType rather than a DeviceInfo.
         */
        class WaitingForGratuity(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val amountType: AmountType,
            override val count: Int,
            override val isCaptured: Boolean,
            val cardType: CardType
        ) : PaymentState {
            override fun toString(): String = "WaitingForGratuity"
        }

        /**
         * Not a BaseState subtype. It carries the same amount fields as WaitingForGratuity plus a
         * required PaymentError.
         */
        class CancelGratuityRequested(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val amountType: AmountType,
            override val count: Int,
            override val isCaptured: Boolean,
            private val error: PaymentError
        ) : PaymentEvent {
            override fun toString(): String = "CancelGratuityRequested"
        }

        /**
         * Same fields as CancelGratuityRequested, with error readable from outside the class.
         */
        class CancelingGratuity(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val amountType: AmountType,
            override val count: Int,
            override val isCaptured: Boolean,
            val error: PaymentError
        ) : PaymentState {
            override fun toString(): String = "CancelingGratuity"
        }

        /**
         * Not a BaseState subtype. amount is a Long, so it cannot overflow an Int-sized range
         * before it reaches this state.
         */
        class GratuityProvided(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val amountType: AmountType,
            override val count: Int,
            override val isCaptured: Boolean,
            override val amount: Long,
            override val outcome: Outcome
        ) : Settlement {
            override fun toString(): String = "GratuityProvided"
        }

        /**
         * error defaults to null, so a gratuity error message can be shown without a PaymentError
         * attached. cardType here is a DeviceInfo, which is why GratuityErrorMessageShown can
         * branch on TooLow and TooHigh.
         */
        class ShowingGratuityErrorMessage(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val amountType: AmountType,
            override val count: Int,
            override val isCaptured: Boolean,
            override val cardType: DeviceInfo,
            val cancelCommand: String,
            val error: PaymentError? = null
        ) : PaymentState,
            PaymentCard {
            override fun toString(): String = "ShowingGratuityErrorMessage"
        }

        class GratuityErrorMessageShown(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            private val amountType: AmountType,
            override val cardType: DeviceInfo
        ) : PaymentStatus {
            /**
             * This when is an expression with no else branch, so it must cover every DeviceInfo
             * subtype. Adding a subtype stops this file compiling until a branch is added here. A
             * TooLow cardType prints GratuityErrorMessageShown[TooLow], and a TooHigh one prints
             * GratuityErrorMessageShown[TooHigh].
             */
            override fun toString(): String = "GratuityErrorMessageShown[" + when (cardType) {
                is DeviceInfo.TooLow -> "TooLow"
                is DeviceInfo.TooHigh -> "TooHigh"
            } + "]"
        }

        /**
         * Holds only the shared config, reader, session and transaction fields, with nothing
         * gratuity-specific.
         */
        class HasGratuityValue(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
        ) : Refund {
            override fun toString(): String = "HasGratuityValue"
        }

        /**
         * Not a BaseState subtype. options, cancelCommand and a non-null error are all required.
         */
        class ShowingWaitingForInstallmentMessage(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val options: List<InstallmentOption>,
            val cancelCommand: String,
            val error: PaymentError
        ) : TransactionEvent2 {
            override fun toString(): String = "ShowingWaitingForInstallmentMessage"
        }

        /**
         * Not a BaseState subtype. items may be empty, since the list type does not rule
         * that out.
         */
        class WaitingForInstallment(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val items: List<InstallmentOption>,
        ) : TerminalMessage {
            override fun toString(): String = "WaitingForInstallment"
        }

        /**
         * Holds a single chosen InstallmentOption, while WaitingForInstallment holds the whole
         * list of offers.
         */
        class InstallmentSelected(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val installmentOptions: InstallmentOption
        ) : InstallmentSelectionSource {
            override fun toString(): String = "InstallmentSelected"
        }

        /**
         * Not a BaseState subtype. It carries only the shared transaction fields.
         */
        class HasFinalAmount(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
        ) : Initialized {
            override fun toString(): String = "HasFinalAmount"
        }

        class FetchDescriptorsBatch(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val commands: List<Record>,
            override val payloads: List<ByteArray>,
        ) : ReaderState.BaseState(),
            ReaderDataEvent {
            override fun toString(): String = "FetchDescriptorsBatch"
        }

        /**
         * Unlike FetchDescriptorsBatch, this state carries no commands or payloads. Instead it
         * holds a non-null PaymentError alongside the transaction.
         */
        class FetchDescriptorsBatchWithTransaction(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val error: PaymentError,
        ) : ReaderState.BaseState(),
            ReaderEvent {
            override fun toString(): String = "FetchDescriptorsBatchWithTransaction"
        }

        class HasDescriptors(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val payloads: List<ByteArray>
        ) : ReaderState.BaseState(),
            Completed {
            override fun toString(): String = "HasDescriptors"
        }

        /**
         * error defaults to null here. In TransactionInitializingWithReader the same field is
         * required and non-null.
         */
        class TransactionInitializing(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String,
            val cardType: CardType,
            val error: PaymentError? = null
        ) : ReaderState.BaseState(),
            Declined2 {
            override fun toString(): String = "TransactionInitializing"
        }

        /**
         * Same fields as TransactionInitializing, except that error must be given and cannot be
         * null.
         */
        class TransactionInitializingWithReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String,
            val cardType: CardType,
            val error: PaymentError
        ) : ReaderState.BaseState(),
            Declined2 {
            override fun toString(): String = "TransactionInitializingWithReader"
        }

        class TransactionInitialized(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            ReaderLifecycleEvent {
            override fun toString(): String = "TransactionInitialized"
        }

        class SelectPaymentApp(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val cards: List<IndexedItem>,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            CardListEvent {
            /**
             * Each card is printed through its own toString and joined with commas. Two items a
             * and b print as SelectPaymentApp[a,b]. An empty cards list prints SelectPaymentApp[].
             */
            override fun toString(): String = "SelectPaymentApp[" + cards.joinToString(",") + "]"
        }

        class SelectingPaymentApp(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val cardType: CardType,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Declined2 {
            override fun toString(): String = "SelectingPaymentApp"
        }

        class SelectingExtApplication(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            ReaderLifecycleEvent {
            override fun toString(): String = "SelectingExtApplication"
        }

        class TransactionMessageFromReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val step: CardInteractionStep,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            CvmEvent {
            override fun toString(): String = "TransactionMessageFromReader[" + step + "]"
        }

        /**
         * Here cardType is a list of byte arrays rather than a CardType, and each array is held by
         * reference.
         */
        class TransactionConfirmedByReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val payloads: List<ByteArray>,
            override val cardInputMode: CardInputMode,
            override val cardType: List<ByteArray>,
            override val context: String
        ) : ReaderState.BaseState(),
            SessionStartedEvent {
            override fun toString(): String = "TransactionConfirmedByReader"
        }

        /**
         * Same fields as TransactionConfirmedByReader. Only the type tells a reader cancel apart
         * from a reader confirm.
         */
        class TransactionCanceledByReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val payloads: List<ByteArray>,
            override val cardInputMode: CardInputMode,
            override val cardType: List<ByteArray>,
            override val context: String
        ) : ReaderState.BaseState(),
            SessionStartEvent {
            override fun toString(): String = "TransactionCanceledByReader"
        }

        class TransactionInitializationFailed(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            InitializationFailedEvent {
            override fun toString(): String = "TransactionInitializationFailed"
        }

        /**
         * toString returns only the name, so the PIN byte arrays in pin never reach a log through
         * it. Each array in the list is held by reference.
         */
        class PinEntrance(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val limit: Int,
            val pin: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Amount {
            override fun toString(): String = "PinEntrance"
        }

        /**
         * The pin arrays are held by reference and kept out of toString. isRequired is an
         * override, so its meaning comes from the implemented interface.
         */
        class WrongPinEntered(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val isRequired: Boolean,
            val pin: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Approval {
            override fun toString(): String = "WrongPinEntered"
        }

        /**
         * The online variant carries a ReaderCommand instead of the pin list and context string
         * that PinEntrance has.
         */
        class OnlinePinEntrance(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val limit: Int,
            val command: ReaderCommand
        ) : ReaderState.BaseState(),
            AmountLimit {
            override fun toString(): String = "OnlinePinEntrance"
        }

        /**
         * Same fields as PinEntrance. Only the type records that the app, not the reader,
         * cancelled the entry.
         */
        class PinEntranceCanceledByApp(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val limit: Int,
            val pin: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Amount {
            override fun toString(): String = "PinEntranceCanceledByApp"
        }

        /**
         * Mirrors OnlinePinEntrance field for field. Only the type marks the app-side cancel.
         */
        class OnlinePinEntranceCanceledByApp(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val limit: Int,
            val command: ReaderCommand
        ) : ReaderState.BaseState(),
            AmountLimit {
            override fun toString(): String = "OnlinePinEntranceCanceledByApp"
        }

        /**
         * Same fields as PinEntrance. The type is what tells a reader-side cancel apart from an
         * app-side one.
         */
        class PinEntranceCanceledByReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val limit: Int,
            val pin: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Amount {
            override fun toString(): String = "PinEntranceCanceledByReader"
        }

        /**
         * Mirrors OnlinePinEntrance field for field. Only the type marks the reader-side cancel.
         */
        class OnlinePinEntranceCanceledByReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val limit: Int,
            val command: ReaderCommand
        ) : ReaderState.BaseState(),
            AmountLimit {
            override fun toString(): String = "OnlinePinEntranceCanceledByReader"
        }

        /**
         * isRequired defaults to false, so a caller that omits it builds a state where it is
         * false.
         */
        class TransactionAuthRequired(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val rawData: List<ByteArray>,
            val isRequired: Boolean = false
        ) : ReaderState.BaseState(),
            RawResult {
            override fun toString(): String = "TransactionAuthRequired"
        }

        class TransactionAuthCanceled(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            val cardType: CardType
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun toString(): String = "TransactionAuthCanceled"
        }

        class TransactionAuthBatch(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val records: List<Record>,
            override val rawData: List<ByteArray>,
            val cardTypes: List<CardType>
        ) : ReaderState.BaseState(),
            DataResult {
            override fun toString(): String = "TransactionAuthBatch"
        }

        /**
         * Holds the same records, rawData and cardTypes as TransactionAuthBatch, but as plain
         * vals, so they can be read only through this concrete type.
         */
        class TransactionAuthBatchStandby(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            val records: List<Record>,
            val rawData: List<ByteArray>,
            val cardTypes: List<CardType>
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun toString(): String = "TransactionAuthBatchStandby"
        }

        /**
         * Same data as TransactionAuthBatchStandby plus a RecordBuilder.
         */
        class TransactionAuthBatchWaiting(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            val records: List<Record>,
            val rawData: List<ByteArray>,
            val cardTypes: List<CardType>,
            val builder: RecordBuilder
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun toString(): String = "TransactionAuthBatchWaiting"
        }

        /**
         * Keeps only the command. The records and raw data from the earlier batch states are not
         * carried into it.
         */
        class TransactionAuthBatchDone(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun toString(): String = "TransactionAuthBatchDone"
        }

        class TransactionValidating(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val rawData: List<ByteArray>,
            override val isValid: Boolean
        ) : ReaderState.BaseState(),
            ReadResultEvent {
            override fun toString(): String = "TransactionValidating"
        }

        class TransactionValidated(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo,
            override val isValid: Boolean
        ) : ReaderState.BaseState(),
            ReaderOnlineEvent {
            override fun toString(): String = "TransactionValidated"
        }

        class Approved(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo,
            override val isSkipped: Boolean
        ) : ReaderState.BaseState(),
            Authorised {
            override fun toString(): String = "Approved"
        }

        /**
         * isRetryable defaults to true, so a caller that leaves it out gets a retryable decline. A
         * caller must pass false for a decline that is not meant to be retried. toString embeds
         * the error through its own toString, giving Declined(...) with the error's text inside
         * the brackets.
         */
        class Declined(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val error: PaymentError,
            val isRetryable: Boolean = true
        ) : ReaderState.BaseState(),
            Cancelled {
            override fun toString(): String = "Declined(" + error + ")"
        }

        class SignatureCollecting(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val selectedApplication: SelectedApplication,
            override val onlineRequest: TransactionInfo,
            val label: String
        ) : ReaderState.BaseState(),
            SignatureCaptured {
            override fun toString(): String = "SignatureCollecting"
        }

        /**
         * The signature is held as a TierTable together with isSignatureNeeded. SignatureCanceled
         * carries neither field.
         */
        class SignatureCollected(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val selectedApplication: SelectedApplication,
            override val onlineRequest: TransactionInfo,
            override val signature: TierTable,
            override val isSignatureNeeded: Boolean
        ) : ReaderState.BaseState(),
            SignatureRequired {
            override fun toString(): String = "SignatureCollected"
        }

        class SignatureCanceled(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val selectedApplication: SelectedApplication,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            SignatureSkipped {
            override fun toString(): String = "SignatureCanceled"
        }

        class WaitingCardStatus(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            NoOpCardEvent {
            override fun toString(): String = "WaitingCardStatus"
        }

        class CardPresentStatus(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            CardInsertedEvent {
            override fun toString(): String = "CardPresentStatus"
        }

        class ShowingRemoveCardMessage(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo,
            val state: SessionFailed
        ) : ReaderState.BaseState(),
            Connected {
            override fun toString(): String = "ShowingRemoveCardMessage"
        }

        class RemoveCardMessageShown(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            ContactlessCardEvent {
            override fun toString(): String = "RemoveCardMessageShown"
        }

        class CardIsRemoved(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            TerminalEvent {
            override fun toString(): String = "CardIsRemoved"
        }

        /**
         * command and onlineRequest are plain vals here. In ShowingApprovedMessage they are
         * overrides, so they can be read through the implemented interface only there.
         */
        class DisplayApprovedMessage(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val command: ReaderCommand,
            val onlineRequest: TransactionInfo,
            val timeoutId: String,
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun toString(): String = "DisplayApprovedMessage"
        }

        class ShowingApprovedMessage(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            ReaderCardEvent {
            override fun toString(): String = "ShowingApprovedMessage"
        }

        class ApprovedMessageShown(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            Voided {
            override fun toString(): String = "ApprovedMessageShown"
        }

        /**
         * Like DisplayApprovedMessage, it carries timeoutId, and command and onlineRequest are
         * plain vals.
         */
        class ShowingThankYouMessage(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val command: ReaderCommand,
            val onlineRequest: TransactionInfo,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun toString(): String = "ShowingThankYouMessage"
        }

        class ShowingThankYouMessageWithoutCard(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            private val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            PinEvent {
            override fun toString(): String = "ShowingThankYouMessageWithoutCard"
        }

        class ShowingPaymentCanceledMessage(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val error: PaymentError,
            val cancelCommand: String
        ) : ReaderState.BaseState(),
            Prompt {
            override fun toString(): String = "ShowingPaymentCanceledMessage"
        }

        class PaymentCanceledMessageShown(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            private val error: PaymentError
        ) : ReaderState.BaseState(),
            TerminalSignal {
            override fun toString(): String = "PaymentCanceledMessageShown"
        }

        class TransactionCompletedDetachedFromReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            private val command: ReaderCommand,
            override val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            Pairable {
            override fun toString(): String = "TransactionCompletedDetachedFromReader"
        }

        class TransactionFailedDetachedFromReader(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            override val command: ReaderCommand,
            override val error: PaymentError,
        ) : ReaderState.BaseState(),
            Cancelled {
            override fun toString(): String = "TransactionFailedDetachedFromReader"
        }

        class TransactionCompleted(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            Finished {
            override fun toString(): String = "TransactionCompleted"
        }

        /**
         * cardType defaults to null, so code reading it must handle a cancel where no card type
         * was recorded. isUserInitiated is required and has no default.
         */
        class TransactionCanceling(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val error: PaymentError,
            val isUserInitiated: Boolean,
            val cardType: CardType? = null
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun toString(): String = "TransactionCanceling"
        }

        /**
         * Same fields as TransactionCanceling without cardType. error and isUserInitiated are both
         * required.
         */
        class TransactionCanceled(
            override val config: Device,
            override val reader: CardReader,
            override val session: ProtocolState,
            override val transaction: TransactionConfig,
            val error: PaymentError,
            val isUserInitiated: Boolean
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun toString(): String = "TransactionCanceled"
        }

        /**
         * A single shared instance. It matches the same way as the other object states.
         */
        object Invalid : ReaderState.BaseState(),
            ScreenState.ClosedState {
            override fun toString(): String = "Invalid"
        }
    }
}
