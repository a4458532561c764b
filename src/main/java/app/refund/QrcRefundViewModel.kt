package app.refund

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.authentication.Authenticator
import callbacks.EventSubscriber
import callbacks.RefundError
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import di.core.Component
import di.core.KeyTag
import app.model.toRefundDetail
import app.network2.FlowType
import app.refund.QrcRefundViewModel.RefundState.AwaitingConfirmationState
import app.refund.QrcRefundViewModel.RefundState.CompletedState
import app.refund.QrcRefundViewModel.RefundState.DismissedState
import app.refund.QrcRefundViewModel.RefundState.FailedState
import app.refund.QrcRefundViewModel.RefundState.IdleState
import app.refund.QrcRefundViewModel.RefundState.ProcessingState
import app.refund.QrcRefundViewModel.RefundState.ReadyState
import app.refund.QrcRefundViewModel.RefundState.RequestingState
import app.scheduler.Scheduler
import kotlinx.parcelize.Parcelize
import payment.tracking.dispatchRefundEvent
import payment.tracking.RefundRequestBuilder
import payments.model.PaymentMethod
import payments.model.PaymentResult
import java.util.UUID

/**
 * ViewModel that manages a single QR code refund lifecycle.
 *
 * Handles state transitions, PayPal/Venmo session management,
 * and subscription to payment completion events.
 *
 * @param savedStateHandle Used to preserve state across configuration changes.
 * @param refundId Unique identifier for this refund operation.
 * @param config The refund configuration containing channel, reference, and options.
 * @param scheduler The scheduler for operations.
 */
abstract class QrcRefundViewModel(
    savedStateHandle: SavedStateHandle,
    val refundId: UUID,
    val config: RefundConfig,
    private val scheduler: Scheduler = Scheduler.main()
) : ViewModel() {

    private val authenticator: Authenticator by lazy {
        Component.INSTANCE.resolve(KeyTag(Authenticator::class.java), null)
    }

    abstract val repository: EventSubscriber
    abstract val analytics: FlagStore

    /** Tracks the current refund state. */
    val state: MutableLiveData<RefundState>

    /**
     * The key includes the refund ID, so several refunds can share one SavedStateHandle without
     * overwriting each other's state.
     */
    private val stateKey = "QrcRefundViewModel#state#$refundId"

    private var session: RefundRequestBuilder? = null

    private var previousState: RefundState

    /**
     * onStateChanged must run before previousState is updated, or every transition check would
     * compare a state with itself.
     */
    private val stateObserver = Observer<RefundState> {
        onStateChanged(previousState, it)
        previousState = it
    }

    init {
        state = savedStateHandle.getLiveData<RefundState>(stateKey, IdleState)
        // Seeded from the restored value. observeForever delivers the current value at once, so
        // the first onStateChanged call sees the same state on both sides and fires no entry side
        // effects. It can still recreate the session from a payload.
        previousState = state.value ?: IdleState
        // observeForever is not lifecycle-bound, so the observer is removed in onCleared.
        state.observeForever(stateObserver)
    }

    public override fun onCleared() {
        super.onCleared()
        state.removeObserver(stateObserver)
        session = null
    }

    /**
     * Creates the session that is notified of refund state changes for the given payment method.
     */
    abstract fun createSession(method: PaymentMethod): RefundRequestBuilder

    /**
     * Subscribes to payment completion event.
     */
    private fun subscribeToPayment(payload: PaymentResult) {
        repository.connect(
            config.channel,
            config.reference,
            config.options,
            {
                // Events arriving after the flow left AwaitingConfirmationState, for example after
                // reset, are ignored.
                val currentState = state.value
                if (currentState is AwaitingConfirmationState) {
                    analytics.removeFlag(refundId.toString())
                    state.postValue(
                        CompletedState(
                            createRecord(
                                it,
                                payload.paymentAmount,
                                config.reference
                            )
                        )
                    )
                }
            },
            {
                val currentState = state.value
                if (currentState is AwaitingConfirmationState) {
                    analytics.removeFlag(refundId.toString())
                    state.postValue(FailedState(it))
                }
            }
        )
    }

    /**
     * Requests the refund and moves to the ready or failed state with the result.
     */
    private fun startRefund() {
        // Set synchronously before subscribing, so the RequestingState guards in the callbacks
        // pass for this request.
        state.value = RequestingState
        repository.subscribe(
            config.channel,
            {
                // Results are dropped if the state moved on, for example after reset.
                if (state.value is RequestingState) {
                    state.postValue(ReadyState(it))
                }
            },
            {
                if (state.value is RequestingState) {
                    state.postValue(FailedState(it.toRefundDetail()))
                }
            }
        )
    }

    /**
     * Maps a payment type string to a [PaymentMethod].
     *
     * @param type The payment type string.
     * @return The corresponding [PaymentMethod].
     */
    private fun mapPaymentMethod(type: String) = if (type.equals("VENMO", true)) {
        PaymentMethod.Venmo
    } else {
        PaymentMethod.PayPal
    }

    /**
     * Creates a [RefundRecord] from a [PaymentResult].
     *
     * @param payload The payment result containing transaction details.
     * @return The created refund record.
     */
    private fun createRecord(
        payload: PaymentResult,
        paymentAmount: Long,
        reference: String?
    ) = RefundRecord(
        payload.type,
        payload.paymentAmount,
        paymentAmount,
        reference,
        payload.cardDetails?.lastFour
    )

    /**
     * Starts the refund process after authentication.
     *
     * @param activity The activity for authentication.
     */
    fun startRefundFlow(activity: Activity) {
        val value = state.value
        if (value !is ReadyState) {
            return
        }

        // Leaving ReadyState here makes a second call return early while authentication is
        // pending.
        state.value = ProcessingState(value.payload)

        authenticator.authenticate(activity, FlowType.Refund) {
            if (it is Success) {
                val currentState = state.value
                if (currentState is ProcessingState) {
                    // Marked before waiting for confirmation, so resumeRefund can tell that
                    // authentication succeeded if this callback's state change is lost.
                    analytics.mark(refundId.toString())
                    // Uses the payload captured from the ReadyState this flow started from.
                    val payload = value.payload
                    if (state.value is ProcessingState) state.postValue(
                        AwaitingConfirmationState(payload)
                    )
                }
            }

            if (it is Failure) {
                val currentState = state.value
                if (currentState is ProcessingState) {
                    analytics.removeFlag(refundId.toString())
                    // Every authentication failure is reported as a cancelled refund.
                    state.value = FailedState(RefundError.CancelledRefundError())
                }
            }
        }
    }

    /**
     * Handles state transitions and triggers appropriate side effects.
     *
     * @param oldState The previous state.
     * @param newState The new state.
     */
    private fun onStateChanged(oldState: RefundState, newState: RefundState) {
        val paymentType = when (newState) {
            is ProcessingState -> newState.payload.type
            is ReadyState -> newState.payload.type
            is AwaitingConfirmationState -> newState.payload.type
            else -> null
        }
        // The session is created once, from the first state that carries a payload. A later
        // payload with a different type does not replace it.
        if (paymentType != null && session == null) {
            val method = mapPaymentMethod(paymentType)
            session = createSession(method)
        }

        // Each side effect fires only on entering a state. Posting another instance of the same
        // state type does not fire it again.
        if (oldState !is ReadyState && newState is ReadyState) {
            session?.onReady()
        }

        if (oldState !is AwaitingConfirmationState && newState is AwaitingConfirmationState) {
            // Also reached when resumeRefund restores AwaitingConfirmationState, which subscribes
            // again.
            subscribeToPayment(newState.payload)
        }

        if (oldState !is CompletedState && newState is CompletedState) {
            session?.onCompleted()
        }

        if (oldState !is FailedState && newState is FailedState) {
            // A failure before any payload-bearing state, such as a failed request, has no
            // session, so no refund event is dispatched.
            session?.dispatchRefundEvent(newState.error)
        }

        if (oldState !is DismissedState && newState is DismissedState) {
            session?.onDismissed()
        }
    }

    /**
     * Resumes the refund operation after any interruption, navigating to the
     * appropriate refund state.
     */
    fun resumeRefund() {
        val value = state.value
        // Only IdleState starts a new request. Other states are left as they are.
        if (value is IdleState) {
            startRefund()
        }

        // A restored ProcessingState means the authentication result never arrived. The mark
        // decides whether to keep waiting for confirmation or return to ready.
        if (value is ProcessingState) {
            if (analytics.isMarked(refundId.toString())) {
                state.value = AwaitingConfirmationState(value.payload)
            } else {
                state.value = ReadyState(value.payload)
            }
        }
    }

    /**
     * Marks the refund flow as dismissed.
     */
    fun reset() {
        // Allowed from any state. Pending callbacks then fail their state guards and are ignored.
        state.value = DismissedState
    }

    /**
     * Represents the state of a QR code refund operation.
     */
    sealed class RefundState : Parcelable {

        /**
         * The refund operation is idle and has not been initiated.
         */
        @Parcelize
        object IdleState : RefundState()

        /**
         * The refund is being requested.
         */
        @Parcelize
        object RequestingState : RefundState()

        /**
         * The refund was requested and is waiting to be started.
         *
         * @property payload The payment result of the refund request.
         */
        @Parcelize
        class ReadyState(val payload: PaymentResult) : RefundState()

        /**
         * Authentication for the refund is in progress.
         *
         * @property payload The payment result containing the details of the ongoing refund.
         */
        @Parcelize
        class ProcessingState(val payload: PaymentResult) : RefundState()

        /**
         * The refund is awaiting confirmation.
         *
         * @property payload The payment result containing the details of the refund awaiting confirmation.
         */
        @Parcelize
        class AwaitingConfirmationState(val payload: PaymentResult) : RefundState()

        /**
         * The refund process is complete.
         *
         * @property record The refund record containing the details of the completed refund.
         */
        @Parcelize
        class CompletedState(val record: RefundRecord) : RefundState()

        /**
         * The refund process was not completed.
         *
         * @property error The refund error containing information about any failure that occurred during the refund process.
         */
        @Parcelize
        class FailedState(val error: RefundError) : RefundState()

        /**
         * The refund flow was dismissed.
         */
        @Parcelize
        object DismissedState : RefundState()
    }
}
