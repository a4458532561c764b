/*
 * Runs a QR-code activation flow as a state machine. Actions posted through dispatch are reduced
 * on the scheduler into a new State, and a transition callback passed to the state factory starts
 * side effects when particular states are entered or left. Leaving Pending subscribes to the
 * account flow, whose listener turns merchant data, the feature checks and reader membership into
 * Cancel, Ready, Queue or Activate actions. Entering Loading calls onboard, and entering Retrying
 * calls getFromUrl; each call answers by dispatching a result action that goes back through the
 * reducers. Flags per key are read from and written to the flag store inside the reducers.
 */
package app.payment.qr

import app.auth3.Account
import app.auth3.SettingsBundle
import app.core.StateHolder
import app.model.Mode
import app.model.PaymentService
import app.model.Stage
import app.payment.qr.DismissTexts.Action
import app.payment.qr.DismissTexts.State
import app.platform.Logger2
import app.prefs.FlagStore
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import java.util.UUID
import payments.model.Merchant

/**
 * paymentServiceFactory is called with a null Long for onboarding and with 90 for each getFromUrl
 * request; a new service is built for every call.
 */
class QrcActivationManagerImpl(
    private val paymentServiceFactory: (UUID, Long?) -> PaymentService,
    private val flagStore: FlagStore,
    private val stateHolder: StateHolder,
    private val stateSource: StateFlow<Account?>,
    private val hasQrcFeature: (SettingsBundle?) -> Boolean,
    private val isActive: (SettingsBundle?) -> Boolean,
    private val accountId: String,
    private val dispatcher: Scheduler,
    loggerFactory: Logger2,
    stateFactory: ((State, State) -> Unit) -> MutableStateFlow<DismissTexts.State>
) : DismissTexts {
    private val logger = loggerFactory.withTag("QrcActivationManager")
    /**
     * The transition callback is bound here, so every side effect below runs from inside a state
     * update rather than from the reducers.
     */
    override val state: MutableStateFlow<DismissTexts.State> = initializeState(stateFactory)

    override val scope: ActivationScope = initializeEffectHandler()

    /**
     * Turns each account value into exactly one action. This listener only receives values after
     * the state has left Pending.
     */
    private val stateListener = StateListener<Account?> { value ->
        val id = value?.userInfo?.merchant?.organizationUUID
        val qrcFeature = hasQrcFeature(value?.userInfo?.merchant?.merchant)
        val qrcActive = isActive(value?.userInfo?.merchant?.merchant)
        // The account, its organization UUID and the QRC feature check must all be present. If any
        // one is missing the flow is cancelled. For example, a null account dispatches Cancel.
        if (value != null && id != null && qrcFeature) {
            // If this accountId is among the readers, the flow goes to Activate or Queue depending
            // on isActive; otherwise it goes to Ready. For example, a reader account whose
            // merchant is not active dispatches Queue(id).
            if (value.userInfo.readers.contains(accountId)) {
                if (qrcActive) dispatch(DismissTexts.Action.Activate(id)) else dispatch(
                    DismissTexts.Action.Queue(id)
                )
            } else dispatch(DismissTexts.Action.Ready(id))
        } else dispatch(DismissTexts.Action.Cancel)
    }

    // Runs the side effects that belong to each state transition.
    private fun initializeState(
        stateFactory: ((State, State) -> Unit) -> MutableStateFlow<DismissTexts.State>
    ): MutableStateFlow<State> = stateFactory({ old, new ->
        if (old is State.Pending && new !is State.Pending) {
            // Subscribes only on the edge out of Pending. Among the reducers, only reducePending
            // handling Stop produces that edge, so Stop is what starts listening.
            stateSource.addListener(stateListener, dispatcher)
        }
        if (old !is State.Pending && new is State.Pending) {
            // Unsubscribes when Pending is entered again, so the listener is registered at most
            // once per stay outside Pending.
            stateSource.removeListener(stateListener)
        }
        // Fires only on entry. A Start sent while already Loading leaves the state unchanged, so
        // no second onboard call is made.
        if (old !is State.Loading && new is State.Loading) {
            fetchActivationCode(new.uuid)
        }
        // Fires on entry and whenever attempts grows. Each Mode.Delete result bumps attempts, and
        // that change alone sends the next request. Results that keep the same attempts send
        // nothing.
        if (new is State.Retrying && (old !is State.Retrying || old.attempts < new.attempts)) {
            requestQrc(new.uuid, new.message)
        }
    })

    override fun dispatch(action: Action) {
        // Posting to the scheduler serializes reductions and effects on one dispatcher, including
        // actions sent from service callbacks and the account listener.
        dispatcher.post {
            state.update { old ->
                val new = reduceState(old, action)
                logger.info("State: $old -> $new Action: $action")
                new
            }
        }
    }

    private fun initializeEffectHandler(): ActivationScope = EffectHandlerFactory.create(
        app.payment.qr.ActivationScope.Main,
        this,
        dispatcher
    )

    /**
     * A missing config ends Loading with the Cancelled error, without calling the service.
     */
    private fun fetchActivationCode(uuid: UUID) {
        val config = stateHolder.config
        if (config == null) {
            dispatch(Action.FetchResult.FetchCancelled)
        } else {
            val request = Merchant(config.latitude, config.longitude)
            paymentServiceFactory(uuid, null).onboard(request) { result ->
                if (result is Success) dispatch(Action.FetchResult.FetchSucceeded(result.value))
                if (result is Failure) dispatch(Action.FetchResult.FetchFailed)
            }
        }
    }

    private fun requestQrc(uuid: UUID, message: String) {
        paymentServiceFactory(uuid, 90).getFromUrl(message) { result ->
            if (result is Success) dispatch(Action.RequestResult.RequestSucceeded(result.value))
            if (result is Failure) dispatch(Action.RequestResult.RequestFailed)
        }
    }

    /**
     * Result actions that arrive after the state has moved on fall into each reducer's else branch
     * and are dropped.
     */
    private fun reduceState(state: State, action: Action): State = when (state) {
        is State.Pending -> reducePending(state, action)
        is State.Stopped -> reduceStopped(state, action)
        is State.Idle -> reduceIdle(state, action)
        is State.Ready -> reduceReady(state, action)
        is State.Expired -> reduceExpired(state, action)
        is State.Loading -> reduceLoading(state, action)
        is State.Failed -> reduceFailed(state, action)
        is State.Awaiting -> reduceAwaiting(state, action)
        is State.Retrying -> reduceRetrying(state, action)
    }

    /**
     * While Pending, every action except Stop is ignored, including those from the listener.
     */
    private fun reducePending(state: State.Pending, action: Action): State = when (action) {
        is DismissTexts.Action.Stop -> State.Stopped
        else -> state
    }

    /**
     * Stopped is the only state besides Pending that ignores nothing from the listener yet cannot
     * be returned to.
     */
    private fun reduceStopped(state: State.Stopped, action: Action): State = when (action) {
        is DismissTexts.Action.Cancel -> State.Idle
        is DismissTexts.Action.Ready -> State.Ready(action.key)
        is DismissTexts.Action.Queue -> State.Expired(action.key)
        is DismissTexts.Action.Activate -> State.Awaiting(action.key, flagStore.getFlag(action.key))
        else -> state
    }

    private fun reduceIdle(state: State.Idle, action: Action): State = when (action) {
        is DismissTexts.Action.Ready -> State.Ready(action.key)
        is DismissTexts.Action.Queue -> State.Expired(action.key)
        is DismissTexts.Action.Activate -> State.Awaiting(action.key, flagStore.getFlag(action.key))
        else -> state
    }

    private fun reduceReady(state: State.Ready, action: Action): State = when (action) {
        is DismissTexts.Action.Cancel -> State.Idle
        is DismissTexts.Action.Queue -> State.Expired(action.key)
        is DismissTexts.Action.Activate -> State.Awaiting(action.key, flagStore.getFlag(action.key))
        else -> state
    }

    /**
     * Start moves to Loading only from Expired or Failed. It takes the uuid from the action and
     * keeps the stored key.
     */
    private fun reduceExpired(state: State.Expired, action: Action): State = when (action) {
        is DismissTexts.Action.Cancel -> State.Idle
        is DismissTexts.Action.Ready -> State.Ready(action.key)
        is DismissTexts.Action.Activate -> State.Awaiting(action.key, flagStore.getFlag(action.key))
        is DismissTexts.Action.Start -> State.Loading(action.uuid, state.key)
        else -> state
    }

    /**
     * Store writes the flag and keeps Awaiting with the value setFlag returns. Activate is ignored
     * here, so the flag is not re-read.
     */
    private fun reduceAwaiting(state: State.Awaiting, action: Action): State = when (action) {
        is DismissTexts.Action.Cancel -> State.Idle
        is DismissTexts.Action.Ready -> State.Ready(action.key)
        is DismissTexts.Action.Queue -> State.Expired(action.key)
        is DismissTexts.Action.Store -> State.Awaiting(state.key, flagStore.setFlag(state.key, action.flag))
        else -> state
    }

    /**
     * Only Stage.Error continues, entering Retrying at attempt 0 with the error's message, which
     * requestQrc passes to getFromUrl. Every other stage maps to a Failed error. Queue is ignored
     * while Loading.
     */
    private fun reduceLoading(state: State.Loading, action: Action): State = when (action) {
        is DismissTexts.Action.Cancel -> State.Idle
        is DismissTexts.Action.Ready -> State.Ready(action.key)
        is DismissTexts.Action.Activate -> State.Awaiting(action.key, flagStore.getFlag(action.key))
        is Action.FetchResult.FetchFailed -> State.Failed(state.key, DismissTexts.ViewedError.Failed)
        is Action.FetchResult.FetchCancelled -> State.Failed(state.key, DismissTexts.ViewedError.Cancelled)
        is Action.FetchResult.FetchSucceeded -> when (action.value) {
            is Stage.Error -> State.Retrying(state.uuid, state.key, action.value.message, 0)
            is Stage.Loading -> State.Failed(state.key, DismissTexts.ViewedError.Loading)
            is Stage.Idle -> State.Failed(state.key, DismissTexts.ViewedError.Idle)
            is Stage.Done -> State.Failed(state.key, DismissTexts.ViewedError.Idle)
            is Stage.Cancelled -> State.Failed(state.key, DismissTexts.ViewedError.Unknown)
        }
        else -> state
    }

    private fun reduceFailed(state: State.Failed, action: Action): State = when (action) {
        is DismissTexts.Action.Cancel -> State.Idle
        is DismissTexts.Action.Ready -> State.Ready(action.key)
        is DismissTexts.Action.Activate -> State.Awaiting(action.key, flagStore.getFlag(action.key))
        is DismissTexts.Action.Start -> State.Loading(action.uuid, state.key)
        else -> state
    }

    /**
     * Polling trace: entry at attempt 0 sends one request, and each Delete result advances
     * attempts up to 21, sending a request at each step. A Delete result received at attempt 21
     * gives Expired, so 22 requests are sent in all. Read ends in Awaiting with the stored flag.
     */
    private fun reduceRetrying(state: State.Retrying, action: Action): State = when (action) {
        is DismissTexts.Action.Cancel -> State.Idle
        is DismissTexts.Action.Ready -> State.Ready(action.key)
        is DismissTexts.Action.Activate -> State.Awaiting(action.key, flagStore.getFlag(action.key))
        is Action.RequestResult.RequestFailed -> State.Failed(state.key, DismissTexts.ViewedError.Failed)
        is Action.RequestResult.RequestSucceeded -> when (action.mode) {
            is Mode.Read -> State.Awaiting(state.key, flagStore.getFlag(state.key))
            is Mode.Write -> State.Failed(state.key, DismissTexts.ViewedError.Loading)
            is Mode.Delete -> {
                // Keeps polling until the attempt limit is passed.
                if (state.attempts > 20) State.Expired(state.key)
                else State.Retrying(state.uuid, state.key, state.message, state.attempts + 1)
            }
            is Mode.Sync -> State.Failed(state.key, DismissTexts.ViewedError.Idle)
            is Mode.Idle -> State.Failed(state.key, DismissTexts.ViewedError.Idle)
            is Mode.Reset -> State.Failed(state.key, DismissTexts.ViewedError.Unknown)
        }
        else -> state
    }
}
