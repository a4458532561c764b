/*
 * Defines the contract for a card-reader payment: callers send PaymentEvent values to dispatch and
 * watch the resulting PaymentState through state, so every outcome surfaces as a new state rather
 * than a return value. The states carry their context forward. The earliest ones hold the raw
 * Transaction, the reader-loading ones a TransactionConfig, and every state from ReservingReader
 * through Canceling also holds the chosen TerminalInfo and a StateMachine, which Completed and
 * Failed no longer carry. The companion factory builds the concrete flow by wiring the injected
 * collaborators into TransactionStoreImpl with a fixed clock and handler set.
 */
package app.payment

import android.os.Parcelable
import app.payment3.PaymentConfig
import app.payment3.PaymentSession
import app.platform.Platform
import app.state2.StateFlow
import app.backend.Failure2 as Failure
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import card.reader.Analytics
import card.reader.PaymentRequestFactory
import card.reader.Requirement
import card.reader.ScreenState
import card.reader.StateMachine
import java.util.UUID

interface PaymentFlow {

  /**
   * Supplied by the caller of create and passed through unchanged; the factory does not generate
   * it, so keeping ids distinct is up to the caller.
   */
  val id: UUID

  /**
   * Typed as PaymentReference, the same type create takes as its reference argument; it is not the
   * PaymentSession.State stream that create also receives.
   */
  val session: PaymentReference

  /**
   * Every state class holds only vals, so a change of step always means a new state object is
   * published here, never a mutation of the current one.
   */
  val state: StateFlow<PaymentState>

  /**
   * Returns nothing, so the effect of an event can only be seen by observing state; which events
   * are acted on depends on the current state and the handlers given to the implementation.
   */
  fun dispatch(event: PaymentEvent)

  /**
   * Inputs to dispatch, covering both user choices and notices from collaborators. Most events
   * print only their name, so logging Start, SelectGratuity or UploadSignature leaves out the
   * transaction, amount or tier table; only AvailableReaders, SelectInstallment, SelectReader,
   * UpdateReaderState and RequirementsDenied include data in their text.
   */
  sealed class PaymentEvent {

    class Start(val transaction: Transaction) : PaymentEvent() {
      override fun toString(): String = "Start"
    }

    class PaymentInfoEvent(val config: PaymentConfig) : PaymentEvent() {
      override fun toString(): String = "PaymentInfo"
    }

    object NoPaymentConfig : PaymentEvent() {
      override fun toString(): String = "NoPaymentConfig"
    }

    // Only the count is printed, not the reader configs: a list of three readers logs as
    // "AvailableReaders [3]".
    class AvailableReaders(val readers: List<ReaderConfig>) : PaymentEvent() {
      override fun toString(): String = "AvailableReaders [${readers.size}]"
    }

    object NotAuthenticated : PaymentEvent() {
      override fun toString(): String = "NotAuthenticated"
    }

    class SelectInstallment(val option: InstallmentOption) : PaymentEvent() {
      /**
       * Prints the option's plan and count, so an option whose count is 6 logs with ", 6]" at the
       * end.
       */
      override fun toString(): String = "SelectInstallment [${option.plan}, ${option.count}]"
    }

    class SelectReader(val readerName: String) : PaymentEvent() {
      override fun toString(): String = "SelectReader [$readerName]"
    }

    // The amount is nullable, matching the nullable gratuity held by SelectingGratuity and the
    // nullable gratuityAmount in PaymentArguments.
    class SelectGratuity(val gratuity: Long?) : PaymentEvent() {
      override fun toString(): String = "SelectGratuity"
    }

    class UploadSignature(val tierTable: TierTable) : PaymentEvent() {
      override fun toString(): String = "UploadSignature"
    }

    class UpdateReaderState(val state: ScreenState) : PaymentEvent() {
      override fun toString(): String = "UpdateReaderState [$state]"
    }

    class RequirementsDenied(val requirements: List<Requirement>) : PaymentEvent() {
      override fun toString(): String = "RequirementsDenied [$requirements]"
    }

    object RequirementsGranted : PaymentEvent() {
      override fun toString(): String = "RequirementsGranted"
    }

    // A bare Int with no range check at this level; any bounds check against a list of apps has to
    // happen where the event is handled.
    class SelectPaymentsApp(val index: Int) : PaymentEvent() {
      override fun toString(): String = "SelectPaymentsApp"
    }

    class SelectAccessibilityMode(val feature: AccessibilityFeature) : PaymentEvent() {
      override fun toString(): String = "SelectAccessibilityMode"
    }

    class ConfigureAccessibilityMode(val config: AccessibilityConfig) : PaymentEvent() {
      override fun toString(): String = "ConfigureAccessibilityMode"
    }

    object CancelAccessibilityConfiguration : PaymentEvent() {
      override fun toString(): String = "CancelAccessibilityConfiguration"
    }

    object Cancel : PaymentEvent() {
      override fun toString(): String = "Cancel"
    }

  }

  /**
   * Extends Parcelable so a finished payment summary can be written to an Android Parcel, for
   * example as an Intent extra or Bundle value; each implementation must supply the Parcelable
   * methods. Only gratuityAmount and emailAddress are nullable, and every other field must be
   * filled in.
   */
  interface PaymentArguments : Parcelable {
    val productAmount: Long
    val gratuityAmount: Long?
    val cardLast4Digits: String
    val cardBrand: String
    val appId: String
    val appName: String
    val cardHolderName: String
    val emailAddress: String?
    val currencyCode: String
    val terminalNumber: Int
    val terminalModel: String
    val terminalFirmware: String
    val updatedToLatestFirmware: String
    /**
     * The same PaymentReference type that PaymentFlow exposes as session, letting a summary be
     * matched back to its flow.
     */
    val reference: PaymentReference
    val transactionNumber: String
    val lastTransactionNumber: String
    val authorizationCode: String
    val timestamp: Long
  }

  /**
   * Each step of the flow is a separate class holding exactly the data that step needs. The fields
   * grow as the flow gathers context: a TransactionConfig replaces the Transaction, then a
   * TerminalInfo and StateMachine are added, and from CardPresented onward a CardReadMethod as
   * well.
   */
  sealed class PaymentState {

    object Initial : PaymentState() {
      override fun toString(): String = "Initial"
    }

    /**
     * This state, RequirementsDeniedState and LoadingPaymentInfo hold the plain Transaction, since
     * no TransactionConfig exists in them yet.
     */
    class CheckingRequirements(val transaction: Transaction) : PaymentState() {
      override fun toString(): String = "CheckingRequirements"
    }

    class RequirementsDeniedState(val transaction: Transaction,
                                  val requirements: List<Requirement>) : PaymentState() {
      override fun toString(): String = "RequirementsDenied"
    }

    class LoadingPaymentInfo(val transaction: Transaction) : PaymentState() {
      override fun toString(): String = "LoadingPaymentInfo"
    }

    /**
     * The reader names are a Set, so a duplicate name collapses to one entry; the same set type
     * appears in NoReaderAvailable and SelectReaderState.
     */
    class LoadingReaders(
        val session: TransactionConfig,
        val readers: Set<String>
    ) : PaymentState() {
      override fun toString(): String = "LoadingReaders"
    }

    class NoReaderAvailable(
        val session: TransactionConfig,
        val readers: Set<String>
    ) : PaymentState() {
      override fun toString(): String = "NoReaderAvailable"
    }

    /**
     * Holds both the full ReaderConfig list and the Set of names, so a later SelectReader event
     * carrying only a name can be looked up against these configs.
     */
    class SelectReaderState(
        val session: TransactionConfig,
        val readers: List<ReaderConfig>,
        val names: Set<String>
    ) : PaymentState() {
      override fun toString(): String = "SelectReader"
    }

    /**
     * The first state to hold a TerminalInfo and StateMachine; the names set is still kept here
     * and in the two waiting states that can follow.
     */
    class ReservingReader(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val names: Set<String>,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "ReservingReader"
    }

    /**
     * The timeout is a plain Long whose unit is not declared in this interface;
     * WaitingReaderTurnedOn has the same field.
     */
    class WaitingReaderConnected(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val names: Set<String>,
        val timeout: Long,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "WaitingReaderConnected"
    }

    class WaitingReaderTurnedOn(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val names: Set<String>,
        val timeout: Long,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "WaitingReaderTurnedOn"
    }

    /**
     * Drops the names set, so any state from here on has only the chosen reader and no longer the
     * list of candidates.
     */
    class WakingUpReader(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "WakingUpReader"
    }

    class ReaderUpdating(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val progress: Double,
        val stateMachine: StateMachine) : PaymentState() {
      /**
       * Includes the progress value in its text, e.g. a progress of 0.5 logs as "ReaderUpdating
       * [0.5]".
       */
      override fun toString(): String = "ReaderUpdating [$progress]"
    }

    /**
     * Failure here is the app.backend.Failure2 type brought in through the import alias, and it is
     * printed in toString.
     */
    class UpdateFailed(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val failure: Failure,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "UpdateFailed [$failure]"
    }

    class ReaderRebooting(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val stateMachine: StateMachine) : PaymentState() {
      override fun toString(): String = "ReaderRebooting"
    }

    class Preparing(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val stateMachine: StateMachine) : PaymentState() {
      override fun toString(): String = "Preparing"
    }

    /**
     * Besides the amount type, carries an index and an enabled flag, which SelectingGratuity does
     * not keep; that state holds the chosen nullable gratuity instead.
     */
    class WaitingForGratuity(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val amountType: AmountType,
        val index: Int,
        val enabled: Boolean,
        val stateMachine: StateMachine) : PaymentState() {
      override fun toString(): String = "WaitingForGratuity"
    }

    class SelectingGratuity(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val amountType: AmountType,
        val gratuity: Long?,
        val stateMachine: StateMachine) : PaymentState() {
      override fun toString(): String = "SelectingGratuity"
    }

    class WrongGratuityValue(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val amountType: AmountType,
        val deviceInfo: DeviceInfo,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "WrongGratuityValue"
    }

    class SelectInstallmentState(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val options: List<InstallmentOption>,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "SelectInstallment"
    }

    class SelectingInstallment(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val option: InstallmentOption,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "SelectingInstallment"
    }

    class Initializing(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val stateMachine: StateMachine) : PaymentState() {
      override fun toString(): String = "Initializing"
    }

    /**
     * Lists the AccessibilityFeature values on offer while the card is awaited; picking one
     * arrives as SelectAccessibilityMode.
     */
    class PresentCard(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val features: List<AccessibilityFeature>,
        val stateMachine: StateMachine) : PaymentState() {
      override fun toString(): String = "PresentCard"
    }

    class PreparingAccessibilityConfiguration(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val feature: AccessibilityFeature,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "PreparingAccessibilityConfiguration"
    }

    class AccessibilityConfiguration(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val feature: AccessibilityFeature,
        val configs: List<AccessibilityConfig>,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "AccessibilityConfiguration"
    }

    class AccessibilityConfigurationState(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val feature: AccessibilityFeature,
        val config: AccessibilityConfig,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "AccessibilityConfigurationState"
    }

    class CancelAccessibilityMode(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "CancelAccessibilityMode"
    }

    /**
     * The first state to hold a CardReadMethod, which every later state down to Completed also
     * keeps, except Canceling and Failed.
     */
    class CardPresented(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val stateMachine: StateMachine) : PaymentState() {
      override fun toString(): String = "CardPresented"
    }

    class PaymentAppList(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val apps: List<IndexedItem>,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "PaymentAppList"
    }

    class SelectingPaymentApp(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val app: IndexedItem,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "SelectingPaymentApp"
    }

    class PinEntrance(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val enabled: Boolean,
        val attempts: Int,
        val stateMachine: StateMachine
    ) : PaymentState() {
      /**
       * The attempt count is printed, e.g. two attempts logs as "PinEntrance [2]".
       */
      override fun toString(): String = "PinEntrance [$attempts]"
    }

    /**
     * Keeps locked and canRetry as separate flags, so a wrong PIN can be reported as retryable or
     * not independently of the lock flag.
     */
    class WrongPin(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val locked: Boolean,
        val canRetry: Boolean,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "WrongPin"
    }

    class Authorizing(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "Authorizing"
    }

    class RequireSignature(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val signatureRequirement: SignatureRequirement,
        val selectedApplication: SelectedApplication,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "RequireSignature"
    }

    class UploadingSignature(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val tierTable: TierTable,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "UploadingSignature"
    }

    class Approved(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val transactionInfo: TransactionInfo,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "Approved"
    }

    class RemoveCard(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val transactionInfo: TransactionInfo,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "RemoveCard"
    }

    class Canceling(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val stateMachine: StateMachine
    ) : PaymentState() {
      override fun toString(): String = "Canceling"
    }

    /**
     * Holds no StateMachine, unlike the states before it, and is the only state holding
     * PaymentArguments.
     */
    class Completed(
        val session: TransactionConfig,
        val reader: TerminalInfo,
        val card: CardReadMethod,
        val arguments: PaymentArguments,
        val transactionInfo: TransactionInfo
    ) : PaymentState() {
      override fun toString(): String = "Completed"
    }

    /**
     * Holds a Transaction rather than a TransactionConfig, so it can be built even when the
     * failure comes before any config was loaded.
     */
    class Failed(
        val transaction: Transaction,
        val error: PaymentError
    ) : PaymentState() {
      override fun toString(): String = "Failed"
    }

  }

  /**
   * Named PaymentFlowFactory but still reachable as PaymentFlow.create; because create is
   * internal, only code in the same module can build a flow this way.
   */
  companion object PaymentFlowFactory {

    internal fun create(
        uuid: UUID,
        reference: PaymentReference,
        state: StateFlow<PaymentSession.State>,
        readerStateSource: ReaderStateSource,
        screenFactory: ScreenFactory,
        analytics: Analytics,
        applicationSelector: ApplicationSelector,
        routingPolicy: RoutingPolicy,
        requestFactory: PaymentRequestFactory
    ): PaymentFlow {
      // The clock is always Platform.DEFAULT.clock and the handlers always
      // PaymentHandlers.handlers, so neither can be swapped through this factory; the session
      // state stream is passed to the implementation as configState.
      return TransactionStoreImpl(
          id = uuid,
          reference = reference,
          configState = state,
          screenFactory = screenFactory,
          readerStateSource = readerStateSource,
          requestFactory = requestFactory,
          clock = Platform.DEFAULT.clock,
          analytics = analytics,
          applicationSelector = applicationSelector,
          routingPolicy = routingPolicy,
          handlers = PaymentHandlers.handlers
      )
    }

  }

}
