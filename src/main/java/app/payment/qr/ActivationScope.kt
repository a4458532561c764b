package app.payment.qr

import app.state2.StateFlow
import java.util.UUID

/**
 * What the activation screens (app.accessibility.ActivationViewModel) see of the activation
 * manager: its state as screen events, and the two things a screen asks of it.
 */
interface ActivationScope {
    fun getState(): StateFlow<State>

    fun dispatch(action: Action)

    sealed class State {
        /** Nothing to activate for this account. */
        object Completed : State()
        /** Activation is not running: waiting for the merchant to start it. */
        object Stalled : State()
        /** No account or no QR-code feature: the screen closes. */
        object Cancelled : State()
        /** Activation is running (onboarding requested, sign-up polled). */
        object Started : State()
        class Failed(val error: ViewedError) : State()
        /** Activated; ready is whether the merchant has acknowledged it. */
        class ReadyChanged(val ready: Boolean) : State()

        override fun toString(): String = javaClass.simpleName
    }

    sealed class Action {
        class SetAcknowledged(val acknowledged: Boolean) : Action()
        /** Starts activation under the screen's activation id. */
        class Cancel(val uuid: UUID) : Action()
    }

    /** The receiver EffectHandlerFactory.create takes (the main activation scope). */
    object Main
}
