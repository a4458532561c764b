/*
 * Declares the state values that reader state machines move between, from link, pairing and key
 * steps through sleep, configuration and software update to the payment flow. Steps with no data
 * are singleton objects. Steps with data are classes that carry the device, the reader link, the
 * configuration result, the transaction, and frames or payloads. Most states extend the sealed
 * BaseState, itself a ScreenState, and add one ScreenState sub-interface or a payment, session or
 * update interface whose getters they answer from private fields; some nested classes implement
 * only such an interface and stand outside the sealed set. Secondary constructors and companion
 * invoke operators accept other argument orders and fill the remaining fields with empty lists,
 * null or fixed values. No state is a data class, so class instances compare by identity, and no
 * toString includes a ByteArray field or a CipherEngine.
 */
package app.statemachine

import emv.Frame as CardType
import app.backend.BackendMessage.ResetDeviceResponse
import app.backend.BackendMessage.SoftwareUpdateResponse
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
import app.reader.session.ConfigurationRequest as SessionContext
import app.reader.session.SessionState
import app.storage2.CipherEngine
import app.update.PinByPassSupported
import app.update.ConfigurationResult as ProtocolState
import app.update.ReaderSoftwareUpdate
import app.backend.Failure2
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
import payment.datecs.ContinueTransactionHandler.CardInteractionStep
import payment.datecs.SessionStartEvent
import payment.datecs.SessionStartedEvent

/**
 * Sealed interface over StateMachine that here only encloses BaseState; BaseState extends
 * ScreenState and not this interface, so states are named ReaderState.BaseState.X and typed as
 * ScreenState rather than as ReaderState.
 */
internal sealed interface ReaderState: StateMachine {
    /**
     * Sealed, so a when over a BaseState subject is checked for exhaustiveness and each new
     * subtype needs a branch in every exhaustive when. Nested classes below that name no BaseState
     * supertype, such as WaitingForGratuity or ConfigurationFailed, are outside that check and
     * cannot be stored in BaseState-typed fields.
     */
    sealed class BaseState : ScreenState {

        /**
         * Singleton in the idle screen category; as an object it has one instance, so == and an is
         * check on it always agree, unlike the class states below, whose instances compare by
         * identity.
         */
        object Initial : ReaderState.BaseState(),
            ScreenState.IdleState {
            override fun toString(): String = "Initial"
        }

        /**
         * Reported as loading, while Disconnected below is reported as an error; apart from that
         * category and the name, the two singletons are alike.
         */
        object Disconnecting : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "Disconnecting"
        }

        object Disconnected : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "Disconnected"
        }

        /**
         * Declared with the short BaseState() supertype, which inside BaseState resolves to the
         * same class as ReaderState.BaseState(); it shares the empty category with Connecting.
         */
        object AttachedToTransport: BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "AttachedToTransport"
        }

        object Connecting : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "Connecting"
        }

        /** The V1 link is open (ActionProcessor): the reader has not been asked anything yet. */
        object LinkConnected : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "LinkConnected"
        }

        /** A frame to the V1 reader could not be sent (ActionProcessor): the flow stops here. */
        object CommandNotSent : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "CommandNotSent"
        }

        /** The V1 reader did not come back after an update's reboot (ActionProcessor). */
        object RebootTimedOut : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "RebootTimedOut"
        }

        /**
         * This and DeepSleep report the success category, unlike Sleeping, which reports
         * cancelled, and WakingUp, which reports paused.
         */
        object FallingInSleep : ReaderState.BaseState(),
            ScreenState.SuccessState {
            override fun toString(): String = "FallingInSleep"
        }

        object DeepSleep : ReaderState.BaseState(),
            ScreenState.SuccessState {
            override fun toString(): String = "DeepSleep"
        }

        /**
         * bytes holds the caller's array by reference, since a constructor val stores the
         * reference without copying; changing that array later changes what the state holds.
         * Equality is by identity, so two Sleeping values with equal bytes are still different.
         */
        class Sleeping(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.CancelledState {
            override fun toString(): String = "Sleeping"
        }

        /**
         * Paused category, like AwaitingAwake; bytes follows the same reference rule as in
         * Sleeping and stays out of toString.
         */
        class WakingUp(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.PausedState {
            override fun toString(): String = "WakingUp"
        }

        /**
         * The six-argument secondary constructor discards every argument and stores a new empty
         * array. A state built that way has bytes.size 0 and keeps none of the device, reader,
         * configuration result, transaction, command or transaction info passed in, so code
         * reading bytes must expect an empty array.
         */
        class AwaitingAwake(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.PausedState {
            /** The V2 machine's form: a completed transaction waits for the reader to wake, with no chain bytes. */
            constructor(
                config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig,
                cardData: ReaderCommand, verification: TransactionInfo
            ) : this(ByteArray(0))
            override fun toString(): String = "AwaitingAwake"
        }

        /**
         * Carries no data; it shares the empty category with the pairing and key steps that
         * follow, so only its type tells it apart from them.
         */
        object Unauthorized : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "Unauthorized"
        }

        /**
         * pairingAuthCode is nullable, so readers of it must handle null; toString leaves both
         * constructor values out.
         */
        class PairingStarted(
            private val pairingAuthMode: Byte,
            val pairingAuthCode: ByteArray?,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "PairingStarted"
        }

        /**
         * Same single nonces field and empty category as NonceShared, so only the class tells the
         * two steps apart, and a handler must match on the type, not on the bytes.
         */
        class ConfirmShared(
            val nonces: ByteArray,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "ConfirmShared"
        }

        class NonceShared(
            val nonces: ByteArray,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "NonceShared"
        }

        /**
         * Closed category, which only this and Invalid at the end of the set report.
         */
        object InvalidKey : BaseState(),
            ScreenState.ClosedState {
            override fun toString(): String = "InvalidKey"
        }

        /**
         * Reports the empty category like CheckValueConfirmed and CheckValueRejected, whereas
         * CheckValueTimeout and PairingFailed report loading.
         */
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
         * cipher may be null here, unlike EncryptionConfigured.key, so code taking the engine from
         * this state needs a null check; toString keeps it out either way.
         */
        class VerifyKey(
            val cipher: CipherEngine?,
        ) : BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "VerifyKey"
        }

        /**
         * The only state in the timeout screen category.
         */
        object Unknown : ReaderState.BaseState(),
            ScreenState.TimeoutState {
            override fun toString(): String = "Unknown"
        }

        // The V2 machine's (ReaderStateMachine2) own states: link, key, request and message steps.

        /** The link reported a frame it could not take: the machine stops there. */
        object CommandFailed : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "CommandFailed"
        }

        /** The machine closes the link to the reader, once. */
        object ClosingTransport : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "ClosingTransport"
        }

        /**
         * Carries no key: the engine is held only by VerifyKey or EncryptionConfigured, and
         * KeyVerified below is equally empty.
         */
        object VerifyingKey : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "VerifyingKey"
        }

        object KeyVerified : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "KeyVerified"
        }

        /** The key is kept out of toString. */
        class EncryptionConfigured(
            val key: CipherEngine,
        ) : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "EncryptionConfigured"
        }

        /**
         * Carries nothing; PairingKeyReceived below is the one that holds bytes, by reference.
         */
        object PairingKeyRequested : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "PairingKeyRequested"
        }

        /** The bytes are held by reference and left out of toString. */
        class PairingKeyReceived(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "PairingKeyReceived"
        }

        /**
         * Unlike its neighbours, toString embeds reason, so a reason of "no answer" prints
         * WakeUpFailed(no answer); any text placed in reason shows wherever the state is printed.
         */
        class WakeUpFailed(
            val reason: String,
        ) : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "WakeUpFailed($reason)"
        }

        /**
         * PreparingReader and RestartingReader are loading-category singletons with no data.
         */
        object PreparingReader : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "PreparingReader"
        }

        object RestartingReader : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "RestartingReader"
        }

        /** The text shown on the reader while the state lasts. */
        class ShowingStatusMessage(
            val message: String,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "ShowingStatusMessage"
        }

        /**
         * Same shape and loading category as ShowingStatusMessage; message stays out of toString,
         * unlike WakeUpFailed's reason.
         */
        class ShowingInfoMessage(
            val message: String,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "ShowingInfoMessage"
        }

        /**
         * ShowingResultMessage and ShowingGratuityMessage repeat that shape, so only the class
         * says which kind of text is held.
         */
        class ShowingResultMessage(
            val message: String,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "ShowingResultMessage"
        }

        class ShowingGratuityMessage(
            val message: String,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "ShowingGratuityMessage"
        }

        /** A frame sent to the reader as it is. */
        class SendingCommand(
            val command: CardType,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            /**
             * CardType is the import alias of emv.Frame, so command is a frame whatever the alias
             * name suggests; it stays out of toString.
             */
            override fun toString(): String = "SendingCommand"
        }

        /** Requests turned into frames with the reader context of the transition. */
        class SendingRequest(
            val request: card.reader.Command,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            /**
             * request is card.reader.Command written in full, since no import brings that type in;
             * SendingFirstRequest, SendingNextRequest and RequestingEntry carry the same single
             * field.
             */
            override fun toString(): String = "SendingRequest"
        }

        class SendingFirstRequest(
            val request: card.reader.Command,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "SendingFirstRequest"
        }

        class SendingNextRequest(
            val request: card.reader.Command,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "SendingNextRequest"
        }

        class RequestingEntry(
            val request: card.reader.Command,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "RequestingEntry"
        }

        /** command is the reader's answer once it came, null before. */
        class AwaitingResponse(
            val command: CardType?,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            /**
             * command has no default, so every caller passes it explicitly, null included;
             * ResponseReceived below carries no frame at all.
             */
            override fun toString(): String = "AwaitingResponse"
        }

        object ResponseReceived : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "ResponseReceived"
        }

        /** Frames collected while the machine was busy; FlushingResponses hands them back in order. */
        class QueueingResponses(
            val commands: List<CardType>,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            /**
             * commands is a read-only List view and may be empty; BufferingResponses below has the
             * same field and category.
             */
            override fun toString(): String = "QueueingResponses"
        }

        class BufferingResponses(
            val commands: List<CardType>,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "BufferingResponses"
        }

        object FlushingResponses : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "FlushingResponses"
        }

        /** The reader's status word for a pending exchange: accepted, or rejected with code 9 or 18. */
        object AwaitingStatusWord : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "AwaitingStatusWord"
        }

        /**
         * StatusAccepted stays in the loading category, while the two rejection singletons below
         * report errors.
         */
        object StatusAccepted : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "StatusAccepted"
        }

        object RejectedWithCode9 : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "RejectedWithCode9"
        }

        object RejectedWithCode18 : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "RejectedWithCode18"
        }

        /**
         * config is private and read through getConfig, which a supertype declares since the
         * function is marked override. cancelCommand is a plain String, and sessionContext is
         * ConfigurationRequest under its import alias.
         */
        class EnableBarcodeScanner(
            private val config: Device,
            val cancelCommand: String,
            val sessionContext: SessionContext
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun getConfig() = config
            override fun toString(): String = "EnableBarcodeScanner"
        }

        // The V2 machine's (ReaderStateMachine2) transaction, PIN, decline and update states, under the
        // names and with the fields its handlers use (the machine is their only user).

        /** An update waits for the transaction it runs beside. */
        class UpdatePending(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val update: ReaderSoftwareUpdate,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            /**
             * session is typed ProtocolState, the import alias of app.update.ConfigurationResult,
             * here and throughout the file. update and context are public, while config and reader
             * are reached only through these getters.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "UpdatePending"
        }

        /** An update runs with the transaction that UpdateTransaction handed over. */
        class Updating(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val update: ReaderSoftwareUpdate,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            /**
             * config and reader are public vals here and no getters are overridden, unlike
             * UpdatePending; transaction is required, so this state cannot be built without one.
             */
            override fun toString(): String = "Updating"
        }

        /** The online PIN block arrived (after a cancel by the reader when the flag is set). */
        class OnlinePinCompleted(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val command: ReaderCommand,
            val payloads: List<ByteArray>,
            val canceledByReader: Boolean = false,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            /**
             * canceledByReader defaults to false, so only callers that pass true mark the reader
             * cancel; payloads may be empty.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "OnlinePinCompleted"
        }

        /** The reader answered the online PIN with a frame that carries an error. */
        class OnlinePinFailed(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val transaction: TransactionConfig,
            val command: ReaderCommand,
            val frame: emv.Frame?,
            val attempts: Int = 0,
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            /**
             * Of the private fields, session also gets a getter here beside config and reader;
             * frame is nullable and attempts defaults to 0.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            /**
             * Takes attempts before command and always stores a null frame; with attempts 2 and
             * command c, the state holds command c, frame null and attempts 2, the same as the
             * primary call with frame null.
             */
            constructor(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, attempts: Int, command: ReaderCommand) : this(config, reader, session, transaction, command, null, attempts)
            override fun toString(): String = "OnlinePinFailed"
        }

        /**
         * Pending category holding a card.reader.Command rather than a ReaderCommand, and, unlike
         * AwaitingOnlinePin, no transaction.
         */
        class PinRequested(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val request: card.reader.Command,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "PinRequested"
        }

        /**
         * Holds a ReaderCommand and the transaction; session is public, while config and reader go
         * through the getters.
         */
        class AwaitingOnlinePin(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val command: ReaderCommand,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "AwaitingOnlinePin"
        }

        /**
         * Done category; details and resolution are free strings that no code here parses or
         * checks.
         */
        class PendingResolved(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val command: ReaderCommand,
            val details: String,
            val resolution: String,
        ) : ReaderState.BaseState(),
            ScreenState.DoneState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "PendingResolved"
        }

        /**
         * entryMode's type is written in full because it lives in app.payments, a package separate
         * from the imported app.payment. cardData maps Long keys to byte arrays held by reference.
         * Only getConfig is overridden, so reader is read directly.
         */
        class CardPresented(
            private val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val cardData: Map<Long, ByteArray>,
            val entryMode: app.payments.CardEntryMode,
            val application: SelectedApplication,
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun getConfig() = config
            override fun toString(): String = "CardPresented"
        }

        /**
         * Adds a selection string and an extras map to the CardPresented fields and moves to the
         * processing category; here reader is private behind getReader.
         */
        class CardAccepted(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val cardData: Map<Long, ByteArray>,
            val entryMode: app.payments.CardEntryMode,
            val application: SelectedApplication,
            val selection: String,
            val extras: Map<String, String>,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "CardAccepted"
        }

        /**
         * followUpRequired is private and exposed only through isFollowUpRequired, a plain method
         * rather than an override; frame defaults to null.
         */
        class AwaitingDeclineConfirmation(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val outcome: Outcome,
            private val followUpRequired: Boolean,
            val frame: emv.Frame? = null,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            fun isFollowUpRequired() = followUpRequired
            override fun toString(): String = "AwaitingDeclineConfirmation"
        }

        /**
         * Same fields as AwaitingDeclineConfirmation minus frame, in the processing category
         * rather than pending.
         */
        class Declining(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val outcome: Outcome,
            private val followUpRequired: Boolean,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            fun isFollowUpRequired() = followUpRequired
            override fun toString(): String = "Declining"
        }

        /**
         * Like every failed-category state in this file, it keeps session private and overrides
         * getSession; result holds the TransactionInfo that DeclineFinished lacks.
         */
        class DeclinedWithFollowUp(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val transaction: TransactionConfig,
            val outcome: Outcome,
            val result: TransactionInfo,
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun toString(): String = "DeclinedWithFollowUp"
        }

        class DeclineFinished(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val transaction: TransactionConfig,
            val outcome: Outcome,
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun toString(): String = "DeclineFinished"
        }

        /** The fifth and sixth fields hold what the step had at hand: the options or amount, and the card reading or its tags. */
        class CardDataReceived(
            private val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val options: Any?,
            val cardReading: Any?,
            val payloads: List<ByteArray>,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            /**
             * options and cardReading are typed Any?, so each reader of them must check the
             * runtime type and null before use; a wrong cast fails at runtime, not at compile
             * time.
             */
            override fun getConfig() = config
            override fun toString(): String = "CardDataReceived"
        }

        /**
         * Inside BaseState this nested Connected shadows the imported TransactionEvent2.Connected,
         * so a plain Connected here means this class, and ShowingRemoveCardMessage has to name the
         * interface in full. Idle category, with all fields public.
         */
        class Connected(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
        ) : ReaderState.BaseState(),
            ScreenState.IdleState {
            override fun toString(): String = "Connected"
        }

        /**
         * Takes session before reader, the reverse of Connected's order, so positional callers
         * must follow this order when building it.
         */
        class DisconnectRequested(
            val config: Device,
            val session: ProtocolState,
            val reader: CardReader,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "DisconnectRequested"
        }

        /**
         * Reading category; only config is private, so reader, session and transaction are read
         * directly.
         */
        class CardReading(
            private val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun getConfig() = config
            override fun toString(): String = "CardReading"
        }

        /**
         * error is a required PaymentError, not nullable, so a state of this type always carries
         * one.
         */
        class CardReadFailed(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val transaction: TransactionConfig,
            val error: PaymentError,
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun toString(): String = "CardReadFailed"
        }

        /**
         * WaitingForCard and WaitingForCardRetry carry identical fields, amount as a Long and a
         * context string, so only the class tells a first wait from a retry.
         */
        class WaitingForCard(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val amount: Long,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "WaitingForCard"
        }

        class WaitingForCardRetry(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val amount: Long,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "WaitingForCardRetry"
        }

        /**
         * error defaults to null, and lastFrame is nullable with no default, while frame is
         * required; AwaitingCommandResponse below has the same fields in the pending category.
         */
        class ProcessingCommand(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val frame: emv.Frame,
            val context: String,
            val lastFrame: emv.Frame?,
            val error: PaymentError? = null,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "ProcessingCommand"
        }

        class AwaitingCommandResponse(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val frame: emv.Frame,
            val context: String,
            val lastFrame: emv.Frame?,
            val error: PaymentError? = null,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "AwaitingCommandResponse"
        }

        /**
         * All fields are public; command defaults to null and isUserInitiated has no default, so
         * each caller must state who started the error.
         */
        class TransactionError(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val error: PaymentError,
            val isUserInitiated: Boolean,
            val command: ReaderCommand? = null,
        ) : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "TransactionError"
        }

        /**
         * attempts is a plain Int with no range check here, so zero or negative values are kept as
         * given; PinRetryFailed has the same fields.
         */
        class PinRetry(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val attempts: Int,
            val frame: emv.Frame,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "PinRetry"
        }

        class PinRetryFailed(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val transaction: TransactionConfig,
            val attempts: Int,
            val frame: emv.Frame,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun toString(): String = "PinRetryFailed"
        }

        /**
         * verification holds bytes by reference, and status is an Int kept as given;
         * PinVerificationFailed differs only in its category and a private session.
         */
        class PinVerification(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val command: ReaderCommand,
            val verification: ByteArray,
            val status: Int,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "PinVerification"
        }

        class PinVerificationFailed(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val transaction: TransactionConfig,
            val command: ReaderCommand,
            val verification: ByteArray,
            val status: Int,
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun toString(): String = "PinVerificationFailed"
        }

        /**
         * Success category with all four fields public.
         */
        class TransactionApproved(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
        ) : ReaderState.BaseState(),
            ScreenState.SuccessState {
            override fun toString(): String = "TransactionApproved"
        }

        /**
         * signature is nullable, while backgroundUpdate has no default and must be passed;
         * processing category.
         */
        class TransactionCompleting(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val context: String,
            val signature: TierTable?,
            val backgroundUpdate: Boolean,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "TransactionCompleting"
        }

        /**
         * Names the configuration result protocolState rather than session, so code moving between
         * states must use that name here.
         */
        class Configuring(
            val config: Device,
            val reader: CardReader,
            val protocolState: ProtocolState,
        ) : ReaderState.BaseState(),
            ScreenState.LoadingState {
            override fun toString(): String = "Configuring"
        }

        /**
         * error is a Failure2 from the backend package, not a PaymentError like the transaction
         * errors.
         */
        class UpdateError(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val error: Failure2,
        ) : ReaderState.BaseState(),
            ScreenState.ErrorState {
            override fun toString(): String = "UpdateError"
        }

        /** A gratuity step ended with the reader's status. */
        class Failed(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val transaction: TransactionConfig,
            val context: String,
            val amount: Long,
            val gratuityAmount: Long,
            val gratuityCode: Long,
            val gratuityStatus: Outcome,
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            /**
             * amount, gratuityAmount and gratuityCode are independent Longs with no sum or check
             * linking them; gratuityStatus is an Outcome.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun toString(): String = "Failed"
        }

        /**
         * amount and gratuityAmount are separate Longs with no check linking them;
         * selectionContext is a free string.
         */
        class GratuityOption(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val selectionContext: String,
            val amount: Long,
            val gratuityAmount: Long,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "GratuityOption"
        }

        /**
         * requestedAmount is a Long kept apart from transaction.amount, so the two may differ.
         */
        class TransactionAuthorizing(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val authRequest: ReaderCommand,
            val requestedAmount: Long,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "TransactionAuthorizing"
        }

        /**
         * Holds no reader or configuration result, only the request frame, a handler name,
         * payloads and context; reading category with config private.
         */
        class CollectingResponse(
            private val config: Device,
            val request: emv.Frame,
            val handler: String,
            val payloads: List<ByteArray>,
            val context: String,
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun getConfig() = config
            override fun toString(): String = "CollectingResponse"
        }

        /**
         * Carries only the four common fields; AuthorizationReceived below adds the answer.
         */
        class WaitingForAuthorization(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "WaitingForAuthorization"
        }

        /**
         * response and error are both nullable, and nothing here requires exactly one of them, so
         * readers must handle both set, both null, or one of each.
         */
        class AuthorizationReceived(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val response: ByteArray?,
            val error: PaymentError?,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "AuthorizationReceived"
        }

        /**
         * Carries the four common fields; DataReceived below holds only bytes, by reference.
         */
        class AwaitingData(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "AwaitingData"
        }

        class DataReceived(
            val bytes: ByteArray,
        ) : ReaderState.BaseState(),
            ScreenState.EmptyState {
            override fun toString(): String = "DataReceived"
        }

        /**
         * WaitingForResult and WaitingForDeclineConfirmation carry identical fields in the pending
         * category.
         */
        class WaitingForResult(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "WaitingForResult"
        }

        class WaitingForDeclineConfirmation(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "WaitingForDeclineConfirmation"
        }

        /**
         * receipt is nullable, while message and record are required; record is written as
         * emv.Frame, the same type that CardType aliases.
         */
        class ResultReceived(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val outcome: Outcome,
            val message: String,
            val receipt: String?,
            val record: emv.Frame,
        ) : ReaderState.BaseState(),
            ScreenState.DoneState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "ResultReceived"
        }

        class WaitingForConfirmation(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "WaitingForConfirmation"
        }

        /**
         * confirmed is stored apart from response and error, so a true flag may sit beside a
         * non-null error.
         */
        class ConfirmationReceived(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val response: ByteArray?,
            val error: PaymentError?,
            val confirmed: Boolean,
        ) : ReaderState.BaseState(),
            ScreenState.DoneState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "ConfirmationReceived"
        }

        /**
         * Holds only config and a message; no reader or transaction.
         */
        class ReaderMessageShown(
            private val config: Device,
            val message: String,
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun getConfig() = config
            override fun toString(): String = "ReaderMessageShown"
        }

        /**
         * Extends BaseState and implements TransactionEvent2 directly, so its screen category
         * comes only from BaseState. All four common fields are private behind getters, while
         * method and responses are public.
         */
        class ReadingCardData(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val method: String,
            val responses: List<ByteArray>,
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "ReadingCardData"
        }

        /**
         * reason is a required PaymentError.
         */
        class DeclineRequested(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val reason: PaymentError,
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "DeclineRequested"
        }

        /**
         * Done category holding the TransactionInfo.
         */
        class CardDataRead(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val transaction: TransactionConfig,
            val result: TransactionInfo,
        ) : ReaderState.BaseState(),
            ScreenState.DoneState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "CardDataRead"
        }

        /**
         * Holds only config.
         */
        class NotConfigured(
            private val config: Device,
        ) : ReaderState.BaseState(),
            ScreenState.ReadingState {
            override fun getConfig() = config
            override fun toString(): String = "NotConfigured"
        }

        /**
         * Implements WritingStarted from the session package instead of a ScreenState
         * sub-interface.
         */
        class ConfigurationStarting(
            private val config: Device,
            val cancelCommand: String,
            val sessionContext: SessionContext
        ) : ReaderState.BaseState(),
            app.reader.session.WritingStarted {
            override fun getConfig() = config
            override fun toString(): String = "ConfigurationStarting"
        }

        /**
         * Implements SessionState instead of a ScreenState sub-interface; config is public.
         */
        class ConfigurationStarted(
            val config: Device,
            val sessionContext: SessionContext
        ) : ReaderState.BaseState(),
            SessionState {
            override fun toString(): String = "ConfigurationStarted"
        }

        /**
         * commands holds Record values and payloads holds byte arrays; the two lists are
         * independent, with no length check tying them together.
         */
        class ConfigurationBatch(
            val config: Device,
            val sessionContext: SessionContext,
            val commands: List<Record>,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            ConfigurationBatchState {
            /**
             * invoke has the same parameter types as the primary constructor and forwards them in
             * order, so either path builds the same state; a call using the argument names reader,
             * session, cardContext or progress can only match invoke.
             */
            companion object {
                /** The V2 machine's names: reader is the session context, session the commands, cardContext the payloads, progress the batch id. */
                operator fun invoke(config: Device, reader: SessionContext, session: List<Record>, cardContext: List<ByteArray>, progress: String) = ConfigurationBatch(config, reader, session, cardContext, progress)
            }
            override fun toString(): String = "ConfigurationBatch"
        }

        /**
         * Like ConfigurationBatch without the commands list.
         */
        class ConfigurationResult(
            val config: Device,
            val sessionContext: SessionContext,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            ConfigurationResultState {
            /**
             * As in ConfigurationBatch, invoke forwards in order, and the names reader, contexts
             * and respCode select it.
             */
            companion object {
                /** The V2 machine's names: reader is the session context, contexts the payloads, respCode the batch id. */
                operator fun invoke(config: Device, reader: SessionContext, contexts: List<ByteArray>, respCode: String) = ConfigurationResult(config, reader, contexts, respCode)
            }
            override fun toString(): String = "ConfigurationResult"
        }

        /**
         * snapshots maps string keys to Snapshot values and may be empty; softwareUpdate and
         * pinByPassSupported are required.
         */
        class ConfigurationCommunicationFinished(
            val config: Device,
            val snapshots: Map<String, Snapshot>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupported: PinByPassSupported,
        ) : ReaderState.BaseState(),
            ConfigurationFinishedState {
            override fun toString(): String = "ConfigurationCommunicationFinished"
        }

        /**
         * Not a BaseState subtype: it implements WritingFailed only, so BaseState-typed code never
         * holds it. toString uses error.name, so an error whose name is X prints
         * ConfigurationFailing(X).
         */
        class ConfigurationFailing(
            private val config: Device,
            override val error: ErrorInfo,
            val cancelCommand: String
        ) : app.reader.session.WritingFailed {
            /** The link's configuration result when the V2 machine failed with one attached. */
            var session: ProtocolState? = null
                /**
                 * Only the secondary constructor assigns session; after the primary constructor it
                 * stays null, and the private setter keeps code outside the class from changing
                 * it.
                 */
                private set

            /** The V2 machine's form: the link's configuration result and the error with its message. */
            constructor(config: Device, session: ProtocolState?, failedContexts: Pair<ErrorInfo, String>) :
                this(config, failedContexts.first, failedContexts.second) {
                // Runs after delegation, when error has already come from failedContexts.first and
                // cancelCommand from failedContexts.second; the session passed in may itself be
                // null.
                this.session = session
            }

            override fun getConfig() = config
            override fun toString(): String = "ConfigurationFailing(" + error.name + ")"
        }

        /**
         * Not a BaseState subtype; implements ConfigurationFailedState and ReaderConnectedScreen,
         * with errorInfo.name in toString.
         */
        class ConfigurationFailed(
            val config: Device,
            val errorInfo: ErrorInfo
        ) : ConfigurationFailedState,
            app.reader.session.ReaderConnectedScreen {
            /**
             * A getter with no backing field, so each read returns
             * ProcessingMode.ConfigurationFailed whatever errorInfo holds.
             */
            override val model get() = app.reader.session.ProcessingMode.ConfigurationFailed
            override fun toString(): String = "ConfigurationFailed(" + errorInfo.name + ")"
        }

        /**
         * Not a BaseState subtype; a SoftwareUpdateResponse whose two getters return the private
         * constructor values.
         */
        class FetchUpdateDescriptors(
            private val config: Device,
            private val protocolState: ProtocolState
        ) : SoftwareUpdateResponse {
            override fun getConfig() = config
            override fun getProtocolState() = protocolState
            override fun toString(): String = "FetchUpdateDescriptors"
        }

        /**
         * Not a BaseState subtype; every field is private behind ResetDeviceResponse getters. The
         * secondary constructor is picked when the third argument is a String: it stores that
         * string as context and the last List<Record> as commands, so ("v", payloads, records)
         * equals the primary call (records, payloads, "v").
         */
        class FetchUpdateDescriptorsBatch(
            private val config: Device,
            private val protocolState: ProtocolState,
            private val commands: List<Record>,
            private val payloads: List<ByteArray>,
            private val context: String
        ) : ResetDeviceResponse {
            /**
             * invoke matches the primary constructor's types and forwards them in order, so it
             * builds the same object; the names session, version, cardContext and progress select
             * it.
             */
            companion object {
                /** The V2 machine's names: session is the protocol state, version the commands, cardContext the payloads, progress the batch id. */
                operator fun invoke(config: Device, session: ProtocolState, version: List<Record>, cardContext: List<ByteArray>, progress: String) = FetchUpdateDescriptorsBatch(config, session, version, cardContext, progress)
            }
            override fun getConfig() = config
            override fun getProtocolState() = protocolState
            override fun getCommands() = commands
            override fun getPayloads() = payloads
            override fun getContext() = context
            override fun toString(): String = "FetchUpdateDescriptorsBatch"

            /** The V2 machine's form: the update's version (context), its commands (progress), payloads (cardContext). */
            constructor(
                config: Device,
                session: ProtocolState,
                version: String,
                cardContext: List<ByteArray>,
                progress: List<Record>
            ) : this(config, session, progress, cardContext, version)
        }

        /**
         * Not a BaseState subtype; implements ScreenState.WritingState directly, and
         * FetchingCardPresenceStats below has the same shape.
         */
        class FetchingBatteryStats(
            private val config: Device,
            val session: ProtocolState,
            val reader: CardReader
        ) : ScreenState.WritingState {
            override fun getConfig() = config
            override fun toString(): String = "FetchingBatteryStats"
        }

        class FetchingCardPresenceStats(
            private val config: Device,
            val session: ProtocolState,
            val reader: CardReader
        ) : ScreenState.WritingState {
            override fun getConfig() = config
            override fun toString(): String = "FetchingCardPresenceStats"
        }

        /**
         * Processing category; config and reader are private, session is public.
         */
        class Configured(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState
        ) : ReaderState.BaseState(),
            ScreenState.ProcessingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "Configured"
        }

        /**
         * timeoutId is a free string; SwitchingToWaitingForAmount and SwitchingToUpdating repeat
         * this shape in the done and failed categories.
         */
        class SwitchingToReady(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            ScreenState.PendingState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "SwitchingToReady"
        }

        /**
         * Idle here is TransactionEvent2.Idle from the imports, so Ready is both a pending screen
         * and that idle type; WaitingForAmount below does the same in the done category.
         */
        class Ready(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState
        ) : ReaderState.BaseState(),
            ScreenState.PendingState,
            Idle {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "Ready"
        }

        class SwitchingToWaitingForAmount(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            ScreenState.DoneState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "SwitchingToWaitingForAmount"
        }

        class WaitingForAmount(
            private val config: Device,
            private val reader: CardReader,
            val session: ProtocolState
        ) : ReaderState.BaseState(),
            ScreenState.DoneState,
            Idle {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun toString(): String = "WaitingForAmount"
        }

        /**
         * Failed category, so, unlike the other switching states, session is private and has a
         * getSession override.
         */
        class SwitchingToUpdating(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            ScreenState.FailedState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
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

        /**
         * Same three overridden properties as UpdateStarted and the same id-suffixed toString.
         */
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
         * builder is required and transaction defaults to null; a four-argument call yields
         * transaction null whether it reaches the secondary constructor or the primary with its
         * default.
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
            /** The V2 machine's form: the update command it runs (data). */
            constructor(config: Device, reader: CardReader, session: ProtocolState, data: RecordBuilder) :
                this(config, reader, session, data, null)

            override fun toString(): String = "UpdateBatching [" + config.id + "]"
        }

        /**
         * The three-argument secondary constructor stores Failure2.NetworkError, so every state
         * built that way reports that failure.
         */
        class UpdateFailed(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val failure: Failure2
        ) : ReaderState.BaseState(),
            FailedUpdate,
            Idle {
            /** The V2 machine's form: the link to the reader was lost while the update ran. */
            constructor(config: Device, reader: CardReader, session: ProtocolState) :
                this(config, reader, session, Failure2.NetworkError)

            /**
             * toString embeds config.id, as the active update states do, so a reader with id 3
             * prints UpdateFailed [3].
             */
            override fun toString(): String = "UpdateFailed [" + config.id + "]"
        }

        /**
         * Holds a RecordBuilder in addition to the fields of UpdateApplying and
         * UpdateReconnecting. Unlike the active update states, its toString does not include
         * config.id.
         */
        class UpdateRebooting(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val builder: RecordBuilder
        ) : ReaderState.BaseState(),
            RebootingUpdate {
            override fun toString(): String = "UpdateRebooting"
        }

        /**
         * signature is a RecordBuilder whatever its name and defaults to null, unlike
         * UpdateRebooting, whose builder is required.
         */
        class UpdateApplying(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState,
            val signature: RecordBuilder? = null
        ) : ReaderState.BaseState(),
            RebootingUpdate {
            override fun toString(): String = "UpdateApplying"
        }

        /**
         * Three fields only, in the rebooting update type.
         */
        class UpdateReconnecting(
            val config: Device,
            val reader: CardReader,
            val session: ProtocolState
        ) : ReaderState.BaseState(),
            RebootingUpdate {
            override fun toString(): String = "UpdateReconnecting"
        }

        /**
         * context defaults to an empty string; every field but context is private behind Started's
         * getters.
         */
        class TransactionStarted(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val context: String = ""
        ) : ReaderState.BaseState(),
            Started {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionStarted"
        }

        /**
         * prompt and entries are public here, while SelectingAccessibilityMode below keeps them
         * private behind getPrompt and getEntries; entries may be empty.
         */
        class TransactionStoppingToSelectAccessibilityMode(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val prompt : AccessibilityFeature,
            val entries : List<AccessibilityConfig>
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionStoppingToSelectAccessibilityMode"
        }

        /**
         * Gratuity is TransactionEvent2.Gratuity from the imports, whose getPrompt and getEntries
         * this class overrides.
         */
        class SelectingAccessibilityMode(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val prompt : AccessibilityFeature,
            private val entries : List<AccessibilityConfig>
        ) : ReaderState.BaseState(),
            Gratuity {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getPrompt() = prompt
            override fun getEntries() = entries
            override fun toString(): String = "SelectingAccessibilityMode"
        }

        /**
         * Not a BaseState subtype. amount's default reads transaction.amount when the state is
         * built, so a transaction of 1000 gives amount 1000 and gratuityAmount 0; the Long is
         * copied, so a later change to transaction.amount does not move it. cardType is a frame
         * under the alias.
         */
        class WaitingForGratuity(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val amountType: AmountType,
            private val count: Int,
            private val isCaptured: Boolean,
            val cardType: CardType,
            val selectionContext: String = "",
            val amount: Long = transaction.amount,
            val gratuityAmount: Long = 0L
        ) : PaymentState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getAmountType() = amountType
            override fun getCount() = count
            override fun isCaptured() = isCaptured
            override fun toString(): String = "WaitingForGratuity"
        }

        /**
         * Not a BaseState subtype; implements PaymentEvent with the same getters as
         * WaitingForGratuity.
         */
        class CancelGratuityRequested(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val amountType: AmountType,
            private val count: Int,
            private val isCaptured: Boolean,
            private val error: PaymentError
        ) : PaymentEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getAmountType() = amountType
            override fun getCount() = count
            override fun isCaptured() = isCaptured
            override fun toString(): String = "CancelGratuityRequested"
        }

        /**
         * Same fields as CancelGratuityRequested, except that error is public and the class is a
         * PaymentState.
         */
        class CancelingGratuity(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val amountType: AmountType,
            private val count: Int,
            private val isCaptured: Boolean,
            val error: PaymentError
        ) : PaymentState {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getAmountType() = amountType
            override fun getCount() = count
            override fun isCaptured() = isCaptured
            override fun toString(): String = "CancelingGratuity"
        }

        /**
         * Not a BaseState subtype. With the four-argument constructor and a transaction amount of
         * 2500, getAmount returns 2500, getCount 0, isCaptured false and getOutcome Ok.
         */
        class GratuityProvided(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val amountType: AmountType,
            private val count: Int,
            private val isCaptured: Boolean,
            private val amount: Long,
            private val outcome: Outcome
        ) : Settlement {
            /** The V2 machine's restarted validation: the transaction's own amount as the total, settled, no tip step. */
            constructor(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig) : this(config, reader, session, transaction, AmountType.Total, 0, false, transaction.amount, Outcome.Ok)
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getAmountType() = amountType
            override fun getCount() = count
            override fun isCaptured() = isCaptured
            override fun getAmount() = amount
            override fun getOutcome() = outcome
            override fun toString(): String = "GratuityProvided"
        }

        /**
         * Not a BaseState subtype. cardType here is a DeviceInfo returned by getCardType, not the
         * CardType frame alias. declineReason is copied from error at construction, and both are
         * vals, so they always agree.
         */
        class ShowingGratuityErrorMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val amountType: AmountType,
            private val count: Int,
            private val isCaptured: Boolean,
            private val cardType: DeviceInfo,
            val cancelCommand: String,
            val error: PaymentError? = null
        ) : PaymentState,
            PaymentCard {
            /** The V2 machine's name for the error: a decline ends the message instead of its settled state. */
            val declineReason: PaymentError? = error
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getAmountType() = amountType
            override fun getCount() = count
            override fun isCaptured() = isCaptured
            override fun getCardType() = cardType
            override fun toString(): String = "ShowingGratuityErrorMessage"
        }

        /**
         * Not a BaseState subtype; implements PaymentStatus with the four common getters and
         * getCardType.
         */
        class GratuityErrorMessageShown(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val amountType: AmountType,
            private val cardType: DeviceInfo
        ) : PaymentStatus {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCardType() = cardType
            /**
             * The when covers exactly two DeviceInfo subtypes with no else, so adding a subtype
             * stops this from compiling until a branch is added; a StandardDeviceInfo prints
             * GratuityErrorMessageShown[TooLow].
             */
            override fun toString(): String = "GratuityErrorMessageShown[" + when (cardType) {
                is DeviceInfo.StandardDeviceInfo -> "TooLow"
                is DeviceInfo.KeyedDeviceInfo -> "TooHigh"
            } + "]"
        }

        /**
         * Not a BaseState subtype; amount defaults to transaction.amount at construction and
         * gratuityInfo to an empty list.
         */
        class HasGratuityValue(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val amount: Long = transaction.amount,
            val gratuityInfo: List<ByteArray> = emptyList(),
        ) : Refund {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "HasGratuityValue"
        }

        /**
         * Not a BaseState subtype. The secondary constructor takes the string before the options
         * and stores it as cancelCommand, so a call with "12.00" and options o yields options o
         * and cancelCommand "12.00".
         */
        class ShowingWaitingForInstallmentMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val options: List<InstallmentOption>,
            val cancelCommand: String,
            val error: PaymentError?
        ) : TransactionEvent2 {
            /** The V2 machine's form: the message (amount) before the installment options. */
            constructor(
                config: Device,
                reader: CardReader,
                session: ProtocolState,
                transaction: TransactionConfig,
                amount: String,
                installmentAmounts: List<InstallmentOption>,
                error: PaymentError?
            ) : this(config, reader, session, transaction, installmentAmounts, amount, error)

            /** The V2 machine's name for the error: a decline ends the message instead of its settled state. */
            val declineReason: PaymentError? = error
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "ShowingWaitingForInstallmentMessage"
        }

        /**
         * Not a BaseState subtype. items may be empty, since the list type does not rule
         * that out.
         */
        class WaitingForInstallment(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val items: List<InstallmentOption>,
        ) : TerminalMessage {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getItems() = items
            override fun toString(): String = "WaitingForInstallment"
        }

        /**
         * Not a BaseState subtype; holds one chosen InstallmentOption, returned by
         * getInstallmentOptions despite the plural.
         */
        class InstallmentSelected(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val installmentOptions: InstallmentOption
        ) : InstallmentSelectionSource {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getInstallmentOptions() = installmentOptions
            override fun toString(): String = "InstallmentSelected"
        }

        /**
         * Not a BaseState subtype; implements Initialized with only the four common fields.
         */
        class HasFinalAmount(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
        ) : Initialized {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "HasFinalAmount"
        }

        /**
         * The two secondary constructors are told apart by their last two types. (ReaderCommand,
         * TransactionInfo) leaves commands and payloads empty and sets amount and cardData.
         * (List<ByteArray>, CardInputMode) stores the list as payloads, drops the input mode and
         * leaves amount and cardData null.
         */
        class FetchDescriptorsBatch(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val commands: List<Record>,
            private val payloads: List<ByteArray>,
        ) : ReaderState.BaseState(),
            ReaderDataEvent {
            /** The command and online request of the transaction whose card was removed (V2 machine). */
            var amount: ReaderCommand? = null
                private set
            /**
             * Both vars stay null after the primary constructor and the list-based one, so readers
             * must null-check them.
             */
            var cardData: TransactionInfo? = null
                private set

            /** The V2 machine's form after card removal: the command (amount) and online request (cardData). */
            constructor(
                config: Device,
                reader: CardReader,
                session: ProtocolState,
                transaction: TransactionConfig,
                amount: ReaderCommand,
                cardData: TransactionInfo
            ) : this(config, reader, session, transaction, emptyList(), emptyList()) {
                // Assigned after delegation to the primary constructor, so both are still null
                // while it runs.
                this.amount = amount
                this.cardData = cardData
            }

            /** The V2 machine's form after card removal from a reader-cancelled state: its payloads (amount). */
            constructor(
                config: Device,
                reader: CardReader,
                session: ProtocolState,
                transaction: TransactionConfig,
                amount: List<ByteArray>,
                @Suppress("UNUSED_PARAMETER") cardData: CardInputMode
            ) : this(config, reader, session, transaction, emptyList(), amount)

            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommands() = commands
            override fun getPayloads() = payloads
            override fun toString(): String = "FetchDescriptorsBatch"
        }

        /**
         * error is required; implements ReaderEvent directly with the four common getters.
         */
        class FetchDescriptorsBatchWithTransaction(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val error: PaymentError,
        ) : ReaderState.BaseState(),
            ReaderEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "FetchDescriptorsBatchWithTransaction"
        }

        /**
         * The four-argument constructor stores an empty payloads list.
         */
        class HasDescriptors(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val payloads: List<ByteArray>
        ) : ReaderState.BaseState(),
            Completed {
            /** The V2 machine's form: descriptors set for the transaction, none fetched with it. */
            constructor(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig) :
                this(config, reader, session, transaction, emptyList())
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "HasDescriptors"
        }

        /**
         * error defaults to null, and cardType is a frame under the alias; the class implements
         * Declined2.
         */
        class TransactionInitializing(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String,
            val cardType: CardType,
            val error: PaymentError? = null
        ) : ReaderState.BaseState(),
            Declined2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionInitializing"
        }

        /**
         * Same fields as TransactionInitializing, except that error has no default and must be
         * given (null when there is none).
         */
        class TransactionInitializingWithReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String,
            val cardType: CardType,
            val error: PaymentError?,
            val confirmation: List<ByteArray>? = null
        ) : ReaderState.BaseState(),
            Declined2 {
            /**
             * confirmation defaults to null and is the only field that TransactionInitializing
             * lacks.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionInitializingWithReader"
        }

        /**
         * amount defaults to transaction.amount. The secondary constructor is chosen when the
         * fifth argument is a Long: amount 2500 and context "c" give empty payloads, context "c"
         * and amount 2500.
         */
        class TransactionInitialized(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String,
            val amount: Long = transaction.amount
        ) : ReaderState.BaseState(),
            ReaderLifecycleEvent {
            /** The V2 machine's form: the amount asked for and the presentation's context, no payloads yet. */
            constructor(
                config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig,
                amount: Long, context: String
            ) : this(config, reader, session, transaction, emptyList(), context, amount)
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionInitialized"
        }

        /**
         * cards is private, read through getCards, and also printed by toString.
         */
        class SelectPaymentApp(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val cards: List<IndexedItem>,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            CardListEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCards() = cards
            /**
             * Joins each card's toString with commas and no spaces; an empty list prints
             * SelectPaymentApp[].
             */
            override fun toString(): String = "SelectPaymentApp[" + cards.joinToString(",") + "]"
        }

        /**
         * Same shape as TransactionInitializing, with a required cardType and no error, also
         * implementing Declined2.
         */
        class SelectingPaymentApp(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val cardType: CardType,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Declined2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "SelectingPaymentApp"
        }

        /**
         * ReaderLifecycleEvent like TransactionInitialized, with payloads and context required.
         */
        class SelectingExtApplication(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            ReaderLifecycleEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "SelectingExtApplication"
        }

        /**
         * step is private and read through getStep.
         */
        class TransactionMessageFromReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val step: CardInteractionStep,
            val payloads: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            CvmEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getStep() = step
            /**
             * Embeds the step's own toString between brackets, so the printed text follows
             * CardInteractionStep's string form.
             */
            override fun toString(): String = "TransactionMessageFromReader[" + step + "]"
        }

        /**
         * cardType is a List<ByteArray> here, not a frame. The six-argument constructor stores the
         * list as payloads, an empty cardType and an empty context; isContactless false gives
         * CardInputMode.Chip.
         */
        class TransactionConfirmedByReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val payloads: List<ByteArray>,
            private val cardInputMode: CardInputMode,
            private val cardType: List<ByteArray>,
            private val context: String
        ) : ReaderState.BaseState(),
            SessionStartedEvent {
            /** The V2 machine's form: the reader's confirmation held while initializing; a contactless flag picks the input mode. */
            constructor(
                config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig,
                confirmation: List<ByteArray>, isContactless: Boolean
            ) : this(
                config, reader, session, transaction, confirmation,
                if (isContactless) CardInputMode.Contactless else CardInputMode.Chip, emptyList(), ""
            )
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getPayloads() = payloads
            override fun getCardInputMode() = cardInputMode
            override fun getCardType() = cardType
            override fun getContext() = context
            override fun toString(): String = "TransactionConfirmedByReader"
        }

        /**
         * The six-argument constructor keeps the given input mode as it is and, as in
         * TransactionConfirmedByReader, sets cardType to an empty list and context to "".
         */
        class TransactionCanceledByReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val payloads: List<ByteArray>,
            private val cardInputMode: CardInputMode,
            private val cardType: List<ByteArray>,
            private val context: String
        ) : ReaderState.BaseState(),
            SessionStartEvent {
            /** The V2 machine's form, rebuilt with another reader: the payloads (amount) and input mode (cardData). */
            constructor(
                config: Device,
                reader: CardReader,
                session: ProtocolState,
                transaction: TransactionConfig,
                amount: List<ByteArray>,
                cardData: CardInputMode
            ) : this(config, reader, session, transaction, amount, cardData, emptyList(), "")

            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getPayloads() = payloads
            override fun getCardInputMode() = cardInputMode
            override fun getCardType() = cardType
            override fun getContext() = context
            override fun toString(): String = "TransactionCanceledByReader"
        }

        /**
         * command and error both default to null, so a failure may carry neither.
         */
        class TransactionInitializationFailed(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val command: ReaderCommand? = null,
            val error: PaymentError? = null
        ) : ReaderState.BaseState(),
            InitializationFailedEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionInitializationFailed"
        }

        /**
         * The seven-argument constructor takes installments before context and fixes limit to 0
         * and pin to an empty list; error is required there, though nullable in the primary.
         */
        class PinEntrance(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val limit: Int,
            val pin: List<ByteArray>,
            val context: String,
            val installments: List<InstallmentOption> = emptyList(),
            val error: PaymentError? = null,
        ) : ReaderState.BaseState(),
            Amount {
            /** The V2 machine's PIN entry that the authoriser failed: its installments, context and error (no tries or PIN blocks left). */
            constructor(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, installments: List<InstallmentOption>, context: String, error: PaymentError) : this(config, reader, session, transaction, 0, emptyList(), context, installments, error)
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getLimit() = limit
            override fun toString(): String = "PinEntrance"
        }

        /**
         * isRequired is private behind the Approval override of the same name.
         */
        class WrongPinEntered(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val isRequired: Boolean,
            val pin: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Approval {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun isRequired() = isRequired
            override fun toString(): String = "WrongPinEntered"
        }

        /**
         * limit is an Int with no range check; command is a required ReaderCommand, where
         * PinEntrance holds PIN byte arrays instead.
         */
        class OnlinePinEntrance(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val limit: Int,
            val command: ReaderCommand
        ) : ReaderState.BaseState(),
            AmountLimit {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getLimit() = limit
            override fun toString(): String = "OnlinePinEntrance"
        }

        /**
         * Same fields and Amount type as PinEntrance, minus installments and error.
         */
        class PinEntranceCanceledByApp(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val limit: Int,
            val pin: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Amount {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getLimit() = limit
            override fun toString(): String = "PinEntranceCanceledByApp"
        }

        /**
         * Mirrors OnlinePinEntrance field for field in the same AmountLimit type; only the class
         * marks the app cancel.
         */
        class OnlinePinEntranceCanceledByApp(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val limit: Int,
            val command: ReaderCommand
        ) : ReaderState.BaseState(),
            AmountLimit {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getLimit() = limit
            override fun toString(): String = "OnlinePinEntranceCanceledByApp"
        }

        /**
         * The two-argument constructor copies reader, session, transaction, limit, pin and context
         * from the given PinEntrance, but takes config from its own argument, so a different
         * device passed there replaces pinEntry's; installments and error have no field here and
         * are not carried over.
         */
        class PinEntranceCanceledByReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val limit: Int,
            val pin: List<ByteArray>,
            val context: String
        ) : ReaderState.BaseState(),
            Amount {
            /** The V2 machine's form: the reader cancelled this PIN entry, which keeps all it held. */
            constructor(config: Device, pinEntry: PinEntrance) : this(
                config, pinEntry.getReader(), pinEntry.getSession(), pinEntry.getTransaction(), pinEntry.getLimit(),
                pinEntry.pin, pinEntry.context
            )
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getLimit() = limit
            override fun toString(): String = "PinEntranceCanceledByReader"
        }

        /**
         * Same fields as OnlinePinEntrance; unlike PinEntranceCanceledByReader, it has no
         * constructor that copies another state.
         */
        class OnlinePinEntranceCanceledByReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val limit: Int,
            val command: ReaderCommand
        ) : ReaderState.BaseState(),
            AmountLimit {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getLimit() = limit
            override fun toString(): String = "OnlinePinEntranceCanceledByReader"
        }

        /**
         * The six-argument constructor is chosen when the fifth argument is a list: it stores that
         * list as rawData and the last argument as command, with isRequired false.
         */
        class TransactionAuthRequired(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            private val rawData: List<ByteArray>,
            val isRequired: Boolean = false
        ) : ReaderState.BaseState(),
            RawResult {
            /** The V2 machine's form: the raw data (requestedAmount) before the command (context). */
            constructor(
                config: Device,
                reader: CardReader,
                session: ProtocolState,
                transaction: TransactionConfig,
                requestedAmount: List<ByteArray>,
                context: ReaderCommand
            ) : this(config, reader, session, transaction, context, requestedAmount)

            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getRawData() = rawData
            override fun toString(): String = "TransactionAuthRequired"
        }

        /**
         * cardType is a public frame under the alias; command is private behind getCommand.
         */
        class TransactionAuthCanceled(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val cardType: CardType
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun toString(): String = "TransactionAuthCanceled"
        }

        /**
         * The secondary constructor takes records before command; since the fifth argument types
         * differ, a positional call picks the constructor by that type, and both store the same
         * fields.
         */
        class TransactionAuthBatch(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            private val records: List<Record>,
            private val rawData: List<ByteArray>,
            val cardTypes: List<CardType>
        ) : ReaderState.BaseState(),
            DataResult {
            /** The V2 machine's order: the batch's records before the authorisation command. */
            constructor(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, records: List<Record>, command: ReaderCommand, rawData: List<ByteArray>, cardTypes: List<CardType>) : this(config, reader, session, transaction, command, records, rawData, cardTypes)
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getRecords() = records
            override fun getRawData() = rawData
            override fun toString(): String = "TransactionAuthBatch"
        }

        /**
         * records, rawData and cardTypes are public here, whereas TransactionAuthBatch keeps
         * records and rawData behind DataResult getters.
         */
        class TransactionAuthBatchStandby(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val records: List<Record>,
            val rawData: List<ByteArray>,
            val cardTypes: List<CardType>
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun toString(): String = "TransactionAuthBatchStandby"
        }

        /**
         * Adds a RecordBuilder to the Standby fields, in the same ReadResult type.
         */
        class TransactionAuthBatchWaiting(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val records: List<Record>,
            val rawData: List<ByteArray>,
            val cardTypes: List<CardType>,
            val builder: RecordBuilder
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun toString(): String = "TransactionAuthBatchWaiting"
        }

        /**
         * Carries only the command beside the common fields.
         */
        class TransactionAuthBatchDone(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand
        ) : ReaderState.BaseState(),
            ReadResult {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun toString(): String = "TransactionAuthBatchDone"
        }

        /**
         * isValid is fixed at construction, and the secondary constructor always passes false.
         */
        class TransactionValidating(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            private val rawData: List<ByteArray>,
            private val isValid: Boolean
        ) : ReaderState.BaseState(),
            ReadResultEvent {
            /** The card-interaction step the V2 machine marked (on-device CVM required), if any. */
            var cvm: CardInteractionStep? = null
                /**
                 * Set only by the secondary constructor, so it is null after the primary one.
                 */
                private set

            /** The V2 machine's form: the step, the raw data (requestedAmount) and the command (context). */
            constructor(
                config: Device,
                reader: CardReader,
                session: ProtocolState,
                transaction: TransactionConfig,
                cvm: CardInteractionStep?,
                requestedAmount: List<ByteArray>,
                context: ReaderCommand
            ) : this(config, reader, session, transaction, context, requestedAmount, false) {
                // Runs after delegation, so cvm is null until this line, and a null argument
                // leaves it null.
                this.cvm = cvm
            }

            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getRawData() = rawData
            override fun isValid() = isValid
            override fun toString(): String = "TransactionValidating"
        }

        /**
         * onlineRequest is exposed through getOnlineRequest, and isValid through its override.
         */
        class TransactionValidated(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            private val onlineRequest: TransactionInfo,
            private val isValid: Boolean
        ) : ReaderState.BaseState(),
            ReaderOnlineEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getOnlineRequest() = onlineRequest
            override fun isValid() = isValid
            override fun toString(): String = "TransactionValidated"
        }

        /**
         * onlineRequest is public and also returned by getTransactionInfo, so both reads give the
         * same object.
         */
        class Approved(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo,
            private val isSkipped: Boolean
        ) : ReaderState.BaseState(),
            Authorised {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun isSkipped() = isSkipped
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "Approved"
        }

        /**
         * Defaults: isRetryable true, canRestart false, outcome GeneralError, followUpRequired
         * false. The seven-argument constructor sets error to null and keeps the given outcome and
         * flag.
         */
        class Declined(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand?,
            private val error: PaymentError?,
            val isRetryable: Boolean = true,
            val canRestart: Boolean = false,
            val outcome: Outcome = Outcome.GeneralError,
            private val followUpRequired: Boolean = false,
        ) : ReaderState.BaseState(),
            Cancelled {
            /** The V2 machine's decline of a declining transaction: the reader's outcome and whether it needs follow-up, no payment error. */
            constructor(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, command: ReaderCommand?, outcome: Outcome, followUpRequired: Boolean) : this(config, reader, session, transaction, command, null, true, false, outcome, followUpRequired)
            /**
             * A plain method, not an override, so code typed only by the Cancelled interface
             * cannot reach it.
             */
            fun isFollowUpRequired() = followUpRequired
            /**
             * invoke has the same parameter types as the primary constructor's first six and
             * passes isRetryable true, which is the default anyway, so it builds exactly what the
             * primary with defaults builds.
             */
            companion object {
                /** The V2 machine's names: context is the command, amount the error. */
                operator fun invoke(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, context: ReaderCommand?, amount: PaymentError?) = Declined(config, reader, session, transaction, context, amount, true)
            }
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getError() = error
            /**
             * error is nullable and joined by string concatenation, so a state built without an
             * error prints Declined(null).
             */
            override fun toString(): String = "Declined(" + error + ")"
        }

        /**
         * label is a public free string; the getters return onlineRequest and selectedApplication
         * under interface names.
         */
        class SignatureCollecting(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val selectedApplication: SelectedApplication,
            val onlineRequest: TransactionInfo,
            val label: String
        ) : ReaderState.BaseState(),
            SignatureCaptured {
            /**
             * invoke has the same types as the primary constructor and forwards them in order;
             * names such as amount or stopperId select it.
             */
            companion object {
                /** The V2 machine's names: context is the command, amount the application, signatureAmount the online request, stopperId the label. */
                operator fun invoke(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, context: ReaderCommand, amount: SelectedApplication, signatureAmount: TransactionInfo, stopperId: String) = SignatureCollecting(config, reader, session, transaction, context, amount, signatureAmount, stopperId)
            }
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun getApplication() = selectedApplication
            override fun toString(): String = "SignatureCollecting"
        }

        /**
         * signature is a required TierTable, and isSignatureNeeded is a private flag behind its
         * override.
         */
        class SignatureCollected(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val selectedApplication: SelectedApplication,
            val onlineRequest: TransactionInfo,
            private val signature: TierTable,
            private val isSignatureNeeded: Boolean
        ) : ReaderState.BaseState(),
            SignatureRequired {
            /**
             * The value passed as backgroundUpdate becomes isSignatureNeeded, so
             * isSignatureNeeded() returns it.
             */
            companion object {
                /** The V2 machine's names (as SignatureCollecting's); backgroundUpdate is the final flag. */
                operator fun invoke(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, context: ReaderCommand, amount: SelectedApplication, signatureAmount: TransactionInfo, signature: TierTable, backgroundUpdate: Boolean) = SignatureCollected(config, reader, session, transaction, context, amount, signatureAmount, signature, backgroundUpdate)
            }
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getSignature() = signature
            override fun isSignatureNeeded() = isSignatureNeeded
            override fun getTransactionInfo() = onlineRequest
            override fun getApplication() = selectedApplication
            override fun toString(): String = "SignatureCollected"
        }

        /**
         * SignatureCollecting's fields minus label.
         */
        class SignatureCanceled(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val selectedApplication: SelectedApplication,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            SignatureSkipped {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun getApplication() = selectedApplication
            override fun toString(): String = "SignatureCanceled"
        }

        /**
         * command is private behind getCommand; implements NoOpCardEvent.
         */
        class WaitingCardStatus(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            NoOpCardEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "WaitingCardStatus"
        }

        /**
         * Same fields as WaitingCardStatus, implementing CardInsertedEvent.
         */
        class CardPresentStatus(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            CardInsertedEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "CardPresentStatus"
        }

        /**
         * The six-argument constructor builds its own SessionFailed from transaction.id and an
         * empty string, so every state made that way carries a SessionFailed whose second argument
         * is empty.
         */
        class ShowingRemoveCardMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo,
            val state: SessionFailed
        ) : ReaderState.BaseState(),
            TransactionEvent2.Connected {
            /** The V2 machine's form: shown again after the remove-card text, with no prompt text of its own. */
            constructor(
                config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig,
                cardData: ReaderCommand, verification: TransactionInfo
            ) : this(config, reader, session, transaction, cardData, verification, SessionFailed(transaction.id, ""))
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "ShowingRemoveCardMessage"
        }

        /**
         * ContactlessCardEvent with the common fields, command private behind getCommand.
         */
        class RemoveCardMessageShown(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            ContactlessCardEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "RemoveCardMessageShown"
        }

        /**
         * command is public and has no getCommand override here, unlike its neighbours.
         */
        class CardIsRemoved(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val command: ReaderCommand,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            TerminalEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "CardIsRemoved"
        }

        /**
         * timeoutId is a free string; command and onlineRequest are public with no interface
         * getters.
         */
        class DisplayApprovedMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val command: ReaderCommand,
            val onlineRequest: TransactionInfo,
            val timeoutId: String,
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "DisplayApprovedMessage"
        }

        /**
         * Implements ReaderCardEvent, overriding both getCommand and getTransactionInfo.
         */
        class ShowingApprovedMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            ReaderCardEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "ShowingApprovedMessage"
        }

        /**
         * Implements Voided with the same getters as ShowingApprovedMessage.
         */
        class ApprovedMessageShown(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            Voided {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "ApprovedMessageShown"
        }

        /**
         * Same public fields and timeoutId as DisplayApprovedMessage.
         */
        class ShowingThankYouMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val command: ReaderCommand,
            val onlineRequest: TransactionInfo,
            val timeoutId: String
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "ShowingThankYouMessage"
        }

        /**
         * Implements PinEvent; of the extra fields, only onlineRequest is exposed, through
         * getTransactionInfo.
         */
        class ShowingThankYouMessageWithoutCard(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            val onlineRequest: TransactionInfo
        ) : ReaderState.BaseState(),
            PinEvent {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getTransactionInfo() = onlineRequest
            override fun toString(): String = "ShowingThankYouMessageWithoutCard"
        }

        /**
         * error is required, and cancelCommand is a free string.
         */
        class ShowingPaymentCanceledMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val error: PaymentError,
            val cancelCommand: String
        ) : ReaderState.BaseState(),
            Prompt {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "ShowingPaymentCanceledMessage"
        }

        /**
         * Implements TerminalSignal with the four common getters.
         */
        class PaymentCanceledMessageShown(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val error: PaymentError
        ) : ReaderState.BaseState(),
            TerminalSignal {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "PaymentCanceledMessageShown"
        }

        /**
         * command and onlineRequest are nullable; the six-argument constructor sets both to null
         * and keeps context and signature.
         */
        class TransactionCompletedDetachedFromReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand?,
            val onlineRequest: TransactionInfo?,
            val context: String? = null,
            val signature: TierTable? = null,
        ) : ReaderState.BaseState(),
            Pairable {
            /** The V2 machine's completion that lost the reader: the completing state's context and collected signature. */
            constructor(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, context: String, signature: TierTable?) : this(config, reader, session, transaction, null, null, context, signature)
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionCompletedDetachedFromReader"
        }

        /**
         * command and error are required, unlike the nullable pair in
         * TransactionCompletedDetachedFromReader.
         */
        class TransactionFailedDetachedFromReader(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            private val command: ReaderCommand,
            private val error: PaymentError,
        ) : ReaderState.BaseState(),
            Cancelled {
            /**
             * invoke mirrors the primary constructor's types and forwards them in order, so it
             * builds the same state.
             */
            companion object {
                /** The V2 machine's names: context is the command, amount the error. */
                operator fun invoke(config: Device, reader: CardReader, session: ProtocolState, transaction: TransactionConfig, context: ReaderCommand, amount: PaymentError) = TransactionFailedDetachedFromReader(config, reader, session, transaction, context, amount)
            }
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun getCommand() = command
            override fun getError() = error
            override fun toString(): String = "TransactionFailedDetachedFromReader"
        }

        /**
         * All extras default to null; amount is a ReaderCommand and cardData a TransactionInfo
         * despite their names, and readRecord is a frame.
         */
        class TransactionCompleted(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val amount: ReaderCommand? = null,
            val cardData: TransactionInfo? = null,
            val readRecord: CardType? = null
        ) : ReaderState.BaseState(),
            Finished {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionCompleted"
        }

        /**
         * cardType, a frame, defaults to null.
         */
        class TransactionCanceling(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val error: PaymentError,
            val isUserInitiated: Boolean,
            val cardType: CardType? = null
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionCanceling"
        }

        /**
         * payload's default is evaluated per construction, so each state gets its own new empty
         * array rather than a shared one.
         */
        class TransactionCanceled(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val error: PaymentError,
            val isUserInitiated: Boolean,
            val payload: ByteArray = ByteArray(0)
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionCanceled"
        }

        // The V1 machine's (ActionProcessor) own transaction states.

        /**
         * The reader has acknowledged the cancel frame of TransactionCanceling; its reply to the
         * pending command ends the cancel. Same fields as TransactionCanceled.
         */
        class TransactionCancelAcknowledged(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val error: PaymentError,
            val isUserInitiated: Boolean
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionCancelAcknowledged"
        }

        /**
         * The transaction waits for the app to confirm it before the reader is initialized.
         */
        class AwaitingConfirmation(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            /**
             * These four getters are TransactionEvent2 overrides; AwaitingInstallmentResult,
             * AwaitingReaderMessage, ReaderMessagePending and TransactionReady repeat the same
             * four private fields, so only the class tells them apart.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "AwaitingConfirmation"
        }

        /**
         * The transaction waits for the result of an installment selection.
         */
        class AwaitingInstallmentResult(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "AwaitingInstallmentResult"
        }

        /**
         * The transaction waits for a message from the reader.
         */
        class AwaitingReaderMessage(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "AwaitingReaderMessage"
        }

        /**
         * A message from the reader is on its way.
         */
        class ReaderMessagePending(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "ReaderMessagePending"
        }

        /**
         * The transaction has its final amount and may still ask for a gratuity on the reader.
         */
        class TransactionReady(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionReady"
        }

        /**
         * The reader is detached while the backend finishes the transaction; completed tells how it
         * ended once confirmed.
         */
        class TransactionProcessing(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState,
            private val transaction: TransactionConfig,
            val command: ReaderCommand,
            val onlineRequest: TransactionInfo,
            val completed: Boolean
        ) : ReaderState.BaseState(),
            TransactionEvent2 {
            /**
             * command and onlineRequest are public and required; completed is fixed when the state
             * is built, so a different ending needs a new state.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun getTransaction() = transaction
            override fun toString(): String = "TransactionProcessing"
        }

        /**
         * Validation is over: only the reader link stays.
         */
        class TransactionFinalized(
            private val config: Device,
            private val reader: CardReader,
            private val session: ProtocolState
        ) : ReaderState.BaseState(),
            ScreenState.RetryingState {
            /**
             * The only state reporting the RetryingState category, and it holds no transaction.
             */
            override fun getConfig() = config
            override fun getReader() = reader
            override fun getSession() = session
            override fun toString(): String = "TransactionFinalized"
        }

        /**
         * Closed category, shared only with InvalidKey.
         */
        object Invalid : ReaderState.BaseState(),
            ScreenState.ClosedState {
            override fun toString(): String = "Invalid"
        }
    }
}
