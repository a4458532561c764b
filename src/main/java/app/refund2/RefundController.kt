/*
 * Runs one refund as a state machine, where every change goes through dispatch, which posts to the
 * scheduler and then swaps the state for what reduce returns. The usual path for a card payment is
 * Idle, then Loading after Begin, then Pending after Launch starts verification, then Ready after
 * Succeeded, then Completed after Loaded. Entering Ready fires the state hook, which sends the
 * refund to the backend. Verification results come back through handleResult and backend results
 * through callback. Both feed new commands into dispatch, so every result passes through the same
 * reducer. Processing and Completed are end states that ignore all further commands.
 */
package app.refund2

import android.app.Activity
import app.auth.AuthService
import app.auth.VerifySpec
import app.auth3.AuthData
import card.reader.PaymentRequestFactory
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.FlowType
import app.network2.NetworkMonitor
import app.payment.store
import app.platform.DeviceInfo
import app.platform.Logger2
import app.payment.request.RefundRequest as RefundPayloadBuilder
import app.scheduler.Scheduler
import scopes.ScopeProvider
import app.state2.MutableStateFlow

class RefundController (
    private val processor: AuthService,
    private val client: NetworkMonitor,
    private val repository: PaymentRequestFactory,
    private val refund: RefundRequest,
    private val config: UserAgentInfo,
    private val deviceInfo: DeviceInfo,
    private val provider: StateHolder,
    private val dispatcher: Scheduler = store.value
) : Refund {
    private val transactionRef = refund.transactionRef
    /**
     * Exposes the request's own UUID, so a controller is identified by the refund it runs.
     */
    override val id = refund.id

    // The refund is sent to the backend when the state first becomes Ready
    override val state: MutableStateFlow<Refund.State> = MutableStateFlow.create(Refund.State.Idle) { prev, new ->
        if (prev !is Refund.State.Ready && new is Refund.State.Ready) {
            sendRefund(refund, callback)
        }
    }

    /**
     * The reducer does not run on the caller's stack: it runs later, in a task posted to the
     * scheduler, and works on whatever state is current when that task runs. The old state, the
     * new state and the action are logged for every action, including ones that leave the state
     * unchanged.
     */
    override fun dispatch(action: Refund.Command) {
        dispatcher.post {
            state.update {
                val newState = reduce(it, action)
                Logger2.LogTags.refundLogger.log("State $it -> $newState. Action: $action")
                newState
            }
        }
    }

    /**
     * Turns the backend outcome into a Loaded or Errored command. Only the Ready reducer acts on
     * these; every other state returns itself unchanged.
     */
    private val callback = object : RefundStore.ResultCallback<RefundEntry, DismissTexts> {
        override fun onSuccess(value: RefundEntry) = dispatch(Refund.Command.Result.Loaded(value))

        override fun onError(error: DismissTexts) = dispatch(Refund.Command.Result.Errored(error))
    }

    /**
     * Maps the verification result to Succeeded or Failed. Only the Pending reducer reacts to
     * either one.
     */
    private fun handleResult(result: Result<AuthData, Throwable>) {
        when (result) {
            is Failure -> {
                dispatch(Refund.Command.Result.Failed)
            }
            is Success -> {
                dispatch(Refund.Command.Result.Succeeded)
            }
        }
    }

    /**
     * Picks a reducer by the current state. All reducers are pure except Loading, which starts
     * verification when it gets Launch.
     */
    fun reduce(state: Refund.State, action: Refund.Command): Refund.State = when (state) {
        is Refund.State.Idle -> reduceEmpty(state, action)
        is Refund.State.Ready -> reduceHasRefunds(state, action)
        is Refund.State.Pending -> reducePending(state, action)
        is Refund.State.Loading -> reduceLoading(state, action)
        is Refund.State.Processing -> reduceDone(state, action)
        is Refund.State.Completed -> reduceNoop(state, action)
    }

    private fun reduceNoop(state: Refund.State.Completed, action: Refund.Command): Refund.State = state

    private fun reduceDone(state: Refund.State.Processing, action: Refund.Command): Refund.State = state

    /**
     * On Begin, a card payment moves to Loading and then waits for a Launch that carries an
     * Activity. Any other payment goes straight to Processing with the Load texts. Start skips
     * ahead to Processing with the Refresh texts.
     */
    private fun reduceEmpty(state: Refund.State.Idle, action: Refund.Command): Refund.State = when (action) {
        Refund.Command.Begin -> when {
            refund.payment.isCardPayment() -> Refund.State.Loading(refund)
            else -> Refund.State.Processing(refund, DismissTexts.Load(repository))
        }
        Refund.Command.Start -> Refund.State.Processing(refund, DismissTexts.Refresh(repository))
        is Refund.Command.Result.Loaded -> state
        is Refund.Command.Result.Errored -> state
        is Refund.Command.Result.Succeeded -> state
        is Refund.Command.Result.Failed -> state
        is Refund.Command.Launch -> state
    }

    /**
     * Ready waits for the backend reply started by the state hook. Loaded finishes the refund with
     * the returned entry, and Errored ends it in Processing with the backend's error texts.
     */
    private fun reduceHasRefunds(state: Refund.State.Ready, action: Refund.Command): Refund.State = when (action) {
        is Refund.Command.Result.Loaded -> Refund.State.Completed(refund, action.entry)
        is Refund.Command.Result.Errored -> Refund.State.Processing(refund, action.error)
        Refund.Command.Begin -> state
        Refund.Command.Start -> state
        is Refund.Command.Launch -> state
        is Refund.Command.Result.Succeeded -> state
        is Refund.Command.Result.Failed -> state
    }

    /**
     * Failed keeps the request held by the Pending state and reports it as Unauthorized. Start
     * abandons the wait, as it does in Idle.
     */
    private fun reducePending(state: Refund.State.Pending, action: Refund.Command): Refund.State = when (action) {
        is Refund.Command.Result.Succeeded -> Refund.State.Ready(refund)
        is Refund.Command.Result.Failed -> Refund.State.Processing(
            state.request,
            DismissTexts.Unauthorized(repository)
        )
        Refund.Command.Begin -> state
        is Refund.Command.Result.Loaded -> state
        is Refund.Command.Result.Errored -> state
        Refund.Command.Start -> Refund.State.Processing(refund, DismissTexts.Refresh(repository))
        is Refund.Command.Launch -> state
    }

    private fun reduceLoading(state: Refund.State.Loading, action: Refund.Command): Refund.State = when (action) {
        is Refund.Command.Launch -> {
            // Verification starts before Pending is returned. Its result arrives later as a
            // separately dispatched command, which is meant to find the controller in Pending.
            launchRefundFlow(refund, action.activity, action.requestCode)

            Refund.State.Pending(state.request, processor)
        }
        Refund.Command.Begin -> state
        is Refund.Command.Result.Loaded -> state
        is Refund.Command.Result.Errored -> state
        Refund.Command.Start -> state
        is Refund.Command.Result.Succeeded -> state
        is Refund.Command.Result.Failed -> state
    }

    /**
     * The Launch action's request code is passed in as color.
     */
    private fun launchRefundFlow(refund: RefundRequest, activity: Activity, color: Int?) {
        // Lazy, so the theme is only read, and a TypedArray only obtained, when color is null.
        val typedValue by lazy { activity.theme?.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground)) }

        // The theme background is only read when no color was passed in. The sign-in area's
        // VerifySpec has no toolbar colour yet, so the colour is worked out but not handed on.
        val logoColor = color ?: typedValue?.let {
            try {
                // Index 0 is the single requested attribute, colorBackground, and -1 is returned
                // if the theme does not set it.
                it.getColor(0, -1)
            } finally {
                // Runs in finally, so the TypedArray is recycled even if getColor throws.
                it.recycle()
            }
        }

        // The scopes for the Refund flow become the permissions requested during verification.
        val scopes = ScopeProvider.scopesFor(FlowType.Refund)

        val spec = VerifySpec
            .builder()
            .activity(activity)
            .permissions(*scopes)
            .build()

        // Each verification result, whether success or failure, is routed to handleResult.
        processor.verifyAsync(spec) { result -> handleResult(result) }
    }

    /**
     * Builds the JSON body from the user agent, device info, state-holder config and the refund's
     * fields, then logs it before sending. The response is handed to a RefundResponseHandler,
     * which reports only through the given callback.
     */
    fun sendRefund(refund: RefundRequest, callback: RefundStore.ResultCallback<RefundEntry, DismissTexts>) {
        val request =
            RefundPayloadBuilder.FACTORY.create(config, deviceInfo, provider.config)
                .withRefundAmount(refund.timestamp)
                .withCardPaymentUuid(refund.payment.uuid)
                .applyReferences(refund.transactionRef)
                .toJsonString()

        Logger2.LogTags.refundBackendLogger.log("App -> Backend [Refund] $request")

        client.connectCardPayment(FlowType.Refund)
            .send("refund", request, RefundResponseHandler(refund, repository, callback))
    }
}
