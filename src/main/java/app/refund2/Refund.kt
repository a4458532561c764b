/*
 * Declares the contract of one scheduled refund: an id, a state flow for observers to read, and a
 * dispatch entry that takes commands. Every state after Idle carries the request it concerns.
 * Among the commands are Result kinds, which feed outcomes back in through dispatch.
 */
package app.refund2

import android.app.Activity
import app.auth.AuthService
import app.state2.StateFlow
import java.util.UUID

/**
 * One scheduled refund of a card payment (RefundController). Its state moves Idle -> Loading
 * (waiting for the user to confirm) -> Pending (merchant verification) -> Ready (sent to the
 * backend) -> Completed, or ends in Processing with the error.
 */
interface Refund {
    val id: UUID

    val state: StateFlow<State>

    fun dispatch(action: Command)

    /**
     * Each toString returns only the state's name, so logging a state prints no request, service
     * or error details.
     */
    sealed class State {
        object Idle : State() {
            override fun toString() = "Idle"
        }

        class Loading(val request: RefundRequest) : State() {
            override fun toString() = "Loading"
        }

        class Pending(val request: RefundRequest, val authService: AuthService) : State() {
            override fun toString() = "Pending"
        }

        class Ready(val request: RefundRequest) : State() {
            override fun toString() = "Ready"
        }

        class Processing(val request: RefundRequest, val error: DismissTexts) : State() {
            override fun toString() = "Processing"
        }

        class Completed(val request: RefundRequest, val result: RefundEntry) : State() {
            override fun toString() = "Completed"
        }
    }

    /**
     * Commands also print only their name; Launch carries the Activity to start from and an
     * optional request code.
     */
    sealed class Command {
        object Begin : Command() {
            override fun toString() = "Begin"
        }

        object Start : Command() {
            override fun toString() = "Start"
        }

        class Launch(val activity: Activity, val requestCode: Int?) : Command() {
            override fun toString() = "Launch"
        }

        /**
         * Loaded carries the refund entry and Errored the failure text, the same data that
         * Completed and Processing hold.
         */
        sealed class Result : Command() {
            class Loaded(val entry: RefundEntry) : Result() {
                override fun toString() = "Loaded"
            }

            class Errored(val error: DismissTexts) : Result() {
                override fun toString() = "Errored"
            }

            object Succeeded : Result() {
                override fun toString() = "Succeeded"
            }

            object Failed : Result() {
                override fun toString() = "Failed"
            }
        }
    }
}
