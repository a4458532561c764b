package payment.flow

import app.payment.InstallmentOption
import app.payment.PaymentError
import app.payment.PaymentFlow
import app.payment.PaymentReference
import app.payment.PaymentSession
import app.payment.SelectedApplication
import app.payment.SignatureRequirement
import app.payment.TerminalInfo
import app.payment.TierTable
import app.payment.TransactionConfig
import app.payment.AmountType
import app.payment.DeviceInfo
import app.store.Store
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import card.reader.Requirement

internal interface PaymentContract : Store<PaymentContract.State, PaymentContract.Action> {
    /**
     * Payment store factory.
     */
    companion object {
        /**
         * Creates the PaymentStore from PaymentSession.
         *
         * @param session - session state
         */
        fun create(session: PaymentSession): PaymentContract {
            // Each call builds a new PaymentStore, so separate sessions never share a store.
            return PaymentStore(session)
        }
    }

    /**
     * An [Action] represents either a user input or some sort of external event.
     *
     * @see [Action.Start]
     * @see [Action.Stop]
     */
    sealed class Action {
        /**
         * Every action's toString returns only its name, so logging an action never prints its
         * payload, such as config, signature or installment.
         */
        class Start(val startTime: Long, val config: PaymentReference, val endTime: Long) : Action() {
            override fun toString(): String {
                return "Start"
            }
        }

        object Stop : Action() {
            override fun toString(): String {
                return "Stop"
            }
        }

        class UploadSignature(val signature: TierTable) : Action() {
            override fun toString(): String {
                return "UploadSignature"
            }
        }

        class SelectInstallment(val installment: InstallmentOption) : Action() {
            override fun toString(): String {
                return "SelectInstallment"
            }
        }

        object Cancel : Action() {
            override fun toString(): String {
                return "Cancel"
            }
        }

        class SelectApp(val appIndex: Int) : Action() {
            override fun toString(): String {
                return "SelectApp"
            }
        }

        /**
         * gratuity can be written only inside this class. Null means no amount was set.
         */
        class SelectGratuity protected constructor() : Action() {
            var gratuity: Long? = null
                private set

            override fun toString(): String {
                return "SelectGratuity"
            }
        }

        object ShowAvailableAccessibilityModes : Action() {
            override fun toString(): String {
                return "ShowAvailableAccessibilityModes"
            }
        }

        object HideAvailableAccessibilityModes : Action() {
            override fun toString(): String {
                return "HideAvailableAccessibilityModes"
            }
        }

        /**
         * accessibilityMode is read-only from outside and stays null until set within the class.
         */
        class SelectAccessibilityMode protected constructor() : Action() {
            var accessibilityMode: card.reader.AccessibilityFeature? = null
                private set

            override fun toString(): String {
                return "SelectAccessibilityMode"
            }
        }

        /**
         * Both fields are read-only from outside and start null. Either may still be null when the
         * action is handled.
         */
        class ConfigureAccessibilityMode protected constructor() : Action() {
            var selectedMode: card.reader.AccessibilityFeature? = null
                private set
            var modes: card.reader.AccessibilityConfig? = null
                private set

            override fun toString(): String {
                return "ConfigureAccessibilityMode"
            }
        }

        object CancelAccessibilityMode : Action() {
            override fun toString(): String {
                return "CancelAccessibilityMode"
            }
        }
    }

    /**
     * ActiveState is a marker with no members. States that extend it can be told apart from those
     * that don't, such as PresentCardState, ProcessingState and CompletedState.
     */
    interface ActiveState {
    }

    /**
     * Each state declares only the data its step exposes. States with no members carry nothing
     * beyond their type.
     */
    interface State {
        interface ConfigureAccessibilityModeState : State {
        }

        interface ConfiguringAccessibilityModeState : State {
        }

        /**
         * The requirements list may be empty. Nothing here demands at least one entry.
         */
        interface PinEntranceState : State, ActiveState {
            val requirements: List<Requirement>
        }

        interface CancelingAccessibilityModeState : State, ActiveState {
        }

        interface CardPresentedState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface ConnectingState : State, ActiveState {
            val terminal: TerminalInfo
        }

        interface SelectAccessibilityModeState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface SelectInstallmentState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface InitialState : State, ActiveState {
        }

        interface RequireSignatureState : State, ActiveState {
        }

        interface FailedState : State, ActiveState {
        }

        interface ReaderSwitchedOffState : State, ActiveState {
            val config: TransactionConfig
            val installments: List<InstallmentOption>
        }

        interface ReaderState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val amountType: AmountType
        }

        interface ReaderRebootingState : State, ActiveState {
        }

        interface ErrorState : State, ActiveState {
            val deviceInfo: DeviceInfo
        }

        interface ReaderUpdatingState : State, ActiveState {
        }

        interface ConnectingToTransactionState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface PresentCardState : State {
        }

        interface CancelingState : State {
        }

        interface ProcessingState : State {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface ConnectReaderState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val tags: List<String>
        }

        /**
         * pinRetries and contactless are exposed only while connecting to the reader, not on the
         * later states.
         */
        interface ConnectingToReaderState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val pinRetries: Int
            val contactless: Boolean
        }

        interface SelectingGratuityState : State {
        }

        interface TransactionState : State {
            val config: TransactionConfig
            val terminal: TerminalInfo
        }

        interface PaymentAppsListState : State, ActiveState {
            val config: TransactionConfig
            val terminal: TerminalInfo
            val selectedApplication: SelectedApplication
            val signatureRequirement: SignatureRequirement
        }

        interface RequirementsDeniedState : State {
        }

        interface ReservingReaderState : State {
        }

        interface AuthorizingState : State {
            val event: PaymentFlow.PaymentArguments
        }

        interface CompletedState : State {
            val error: PaymentError
        }

        interface ApprovedState : State {
        }
    }
}
