/*
 * Shared base of the payment screens. Once a view exists, it observes the activity-scoped
 * ReaderViewModel's storeStateLive and sends each emitted state or event to a matching open hook.
 * Subclasses override only the hooks for what they display. The observer is tied to
 * viewLifecycleOwner, so hooks run only while the view exists, and subclasses must call
 * super.onViewCreated to get updates. User actions go back through dispatchAction.
 */
package app.payment4

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import formatting.AmountFormatter
import app.payment.TransactionConfig
import payment.flow.PaymentContract.Action
import payment.flow.PaymentContract.Event
import payment.flow.PaymentContract.State

/**
 * Bundle key for a screen's backgroundId. The same key is used to write into a given bundle and to
 * read from the fragment arguments.
 */
private const val ARGUMENT_PREVIOUS_BACKGROUND = "com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND"

abstract class BasePaymentFragment : Fragment() {

    /**
     * Owned by the hosting activity, so every payment screen in that activity shares one
     * ReaderViewModel and one state stream.
     */
    private val viewModel by viewModels<ReaderViewModel>({ requireActivity() })

    /**
     * Cancel is not sent as a flow action. It becomes ReaderViewModel.ViewAction.Open through
     * handleAction, while every other action goes to sendAction unchanged.
     */
    fun dispatchAction(action: Action) {
        if (action is Action.Cancel) {
           viewModel.handleAction(ReaderViewModel.ViewAction.Open)
        } else {
            viewModel.sendAction(action)
        }
    }

    /**
     * Returns null when the config has no receiptOption, and callers use that to hide the
     * installments view. Otherwise the per-installment amount is amount / count. For example,
     * amount 1200 with count 4 gives 300, formatted in the config currency and wrapped as "( 4 x
     * ... )".
     */
    fun formatInstallments(config: TransactionConfig): String? {
        return config.receiptOption?.let {
            val installmentAmountText = AmountFormatter.format(config.currency, config.amount / it.count)
            "( ${it.count} x $installmentAmountText )"
        }
    }

    /**
     * LiveData replays its current value when observation starts, so a newly created screen gets
     * the latest state immediately after its views are bound.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.storeStateLive.observe(viewLifecycleOwner, stateObserver)
    }

    open fun onPaymentReset() {

    }

    /**
     * Background identifier of this screen, -1 when there is none
     */
    open val backgroundId: Int
        get() = -1

    /**
     * Writes this screen's backgroundId (-1 by default) into the given bundle.
     * getPreviousBackground only sees the value if it ends up in this fragment's arguments.
     */
    fun saveBackgroundState(outState: Bundle) {
        outState.putInt(ARGUMENT_PREVIOUS_BACKGROUND, backgroundId)
    }

    /**
     * Gives -1 both when there are no arguments and when the key is absent, so -1 means no known
     * previous background.
     */
    fun getPreviousBackground(): Int {
        return arguments?.getInt(ARGUMENT_PREVIOUS_BACKGROUND, -1) ?: -1
    }

    /**
     * Every hook is an empty no-op by default, so states a screen does not override are ignored
     * without error.
     */
    open fun onSelectApplication(state: State.SelectApplication) {

    }

    open fun onPresentCard(state: State.PresentCard) {

    }

    open fun onCardInserted(state: State.CardInserted) {

    }

    open fun onCancelled(state: State.Cancelled) {

    }

    open fun onSignature(state: State.Signature) {

    }

    open fun onReceipt(state: State.Receipt) {

    }

    open fun onReaderState(state: State.ReaderState) {

    }

    open fun onApproved(state: State.Approved) {

    }

    open fun onErrorState(state: State.ErrorState) {

    }

    open fun onTimedOut(state: State.TimedOut) {

    }

    open fun onProcessing(state: State.Processing) {

    }

    open fun onWarning(state: State.Warning) {

    }

    open fun onConfirmAmount(state: State.ConfirmAmount) {

    }

    open fun onSelectInstallments(state: State.SelectInstallments) {

    }

    open fun onSelectAccount(state: State.SelectAccount) {

    }

    open fun onConnectingReader(state: State.ConnectingReader) {

    }

    open fun onReaderConnected(state: State.ReaderConnected) {

    }

    open fun onRetry(state: State.Retry) {

    }

    open fun onPinRequested(state: State.PinRequested) {

    }

    open fun onPinEntry(state: State.PinEntry) {

    }

    open fun onCardRemoved(state: State.CardRemoved) {

    }

    open fun onPowerOn(state: State.PowerOn) {

    }

    open fun onCancelling(state: State.Cancelling) {

    }

    open fun onDeclined(state: State.Declined) {

    }

    open fun onAuthorizing(state: State.Authorizing) {

    }

    open fun onIdle(state: State.Idle) {

    }

    /**
     * Hooks of the screens' own states and events (AuthenticationFragment, BillDetailFragment,
     * CardReaderFragment, CardReaderFragment2, ErrorFragment, IconAnimationFragment,
     * SignatureFragment). ReaderFragment routes Ready and WakingUp from its own observer.
     */
    open fun onRequirements(event: Event.Requirements) {

    }

    open fun onBillLoaded(event: Event.BillLoaded) {

    }

    open fun onFailed(event: Event.Failed) {

    }

    open fun onIconAnimation(event: Event.IconAnimation) {

    }

    open fun onSignatureRequest(event: Event.SignatureRequest) {

    }

    open fun onPresented(event: State.Presented) {

    }

    open fun onPresenting(state: State.PresentingState) {

    }

    open fun onAppSelection(state: State.AppSelectionState) {

    }

    open fun onReady(state: State.ReadyState) {

    }

    open fun onReady(state: State.Ready) {

    }

    open fun onEvent(state: State.WakingUp) {

    }

    /**
     * Routes each emission by runtime type to its hook. The first matching branch wins, and a
     * value that matches no branch is dropped. A new State subtype needs both a branch here and a
     * hook, or it never reaches subclasses.
     */
    private val stateObserver = Observer<State> { state ->
            when (state) {
                is Event.Requirements -> onRequirements(state)
                is Event.BillLoaded -> onBillLoaded(state)
                is Event.Failed -> onFailed(state)
                is Event.IconAnimation -> onIconAnimation(state)
                is Event.SignatureRequest -> onSignatureRequest(state)
                is State.Presented -> onPresented(state)
                is State.PresentingState -> onPresenting(state)
                is State.AppSelectionState -> onAppSelection(state)
                is State.ReadyState -> onReady(state)
                is State.Idle -> onIdle(state)
                is State.ConnectingReader -> onConnectingReader(state)
                is State.ReaderConnected -> onReaderConnected(state)
                is State.PowerOn -> onPowerOn(state)
                is State.Approved -> onApproved(state)
                is State.Declined -> onDeclined(state)
                is State.Cancelled -> onCancelled(state)
                is State.Cancelling -> onCancelling(state)
                is State.PresentCard -> onPresentCard(state)
                is State.ReaderState -> onReaderState(state)
                is State.ErrorState -> onErrorState(state)
                is State.CardInserted -> onCardInserted(state)
                is State.CardRemoved -> onCardRemoved(state)
                is State.SelectApplication -> onSelectApplication(state)
                is State.SelectAccount -> onSelectAccount(state)
                is State.ConfirmAmount -> onConfirmAmount(state)
                is State.PinRequested -> onPinRequested(state)
                is State.PinEntry -> onPinEntry(state)
                is State.TimedOut -> onTimedOut(state)
                is State.Processing -> onProcessing(state)
                is State.Authorizing -> onAuthorizing(state)
                is State.Signature -> onSignature(state)
                is State.Receipt -> onReceipt(state)
                is State.SelectInstallments -> onSelectInstallments(state)
                is State.Retry -> onRetry(state)
                is State.Warning -> onWarning(state)
            }
        }
}
