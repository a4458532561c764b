/*
 * Describes an activation manager as a state stream plus an action sink: callers send Action
 * values through dispatch and observe State. EffectHandlerFactory turns this interface into the
 * screen-facing ActivationScope, mapping each State and ViewedError onto the screen's own types.
 * Most states and actions carry a String key, and some also carry a UUID.
 */
package app.payment.qr

import app.model.Mode
import app.model.Stage
import app.state2.StateFlow
import java.util.UUID

/**
 * The QR-code activation manager (QrcActivationManagerImpl): its state, the actions it takes and
 * the screen-facing ActivationScope over it. Keys are the merchant's organization id.
 */
interface DismissTexts {
    val state: StateFlow<State>

    val scope: ActivationScope

    fun dispatch(action: Action)

    sealed class Action {
        class Activate(val key: String) : Action()
        class Queue(val key: String) : Action()
        class Ready(val key: String) : Action()
        object Cancel : Action()
        object Stop : Action()
        class Start(val uuid: UUID) : Action()
        class Store(val flag: Boolean) : Action()

        sealed class FetchResult : Action() {
            class FetchSucceeded(val value: Stage) : FetchResult()
            object FetchFailed : FetchResult()
            object FetchCancelled : FetchResult()
        }

        sealed class RequestResult : Action() {
            class RequestSucceeded(val mode: Mode) : RequestResult()
            object RequestFailed : RequestResult()
        }

        // Prints only the class name, as State's toString does. Activate("a") and Activate("b")
        // therefore both log as Activate.
        override fun toString(): String = javaClass.simpleName
    }

    sealed class State {
        object Pending : State()
        object Stopped : State()
        object Idle : State()
        class Ready(val key: String) : State()
        class Expired(val key: String) : State()
        class Loading(val uuid: UUID, val key: String) : State()
        class Failed(val key: String, val error: ViewedError) : State()
        class Awaiting(val key: String, val flag: Boolean) : State()
        /**
         * Carries a message and an attempt count alongside the UUID and key. toScreen still shows
         * it as Started, the same as Loading.
         */
        class Retrying(val uuid: UUID, val key: String, val message: String, val attempts: Int) : State()

        override fun toString(): String = javaClass.simpleName
    }

    /** Why activation failed, as the manager tells it. */
    sealed class ViewedError {
        /**
         * toViewedError maps each of these five, one to one, onto the ViewedError that
         * ActivationScope.State.Failed carries.
         */
        object Failed : ViewedError()
        object Cancelled : ViewedError()
        object Loading : ViewedError()
        object Idle : ViewedError()
        object Unknown : ViewedError()
    }
}
