/*
 * Closed set of activation screen states: Activating carries its start time and a 0–2 progress
 * step, and Error carries an optional error.
 */
package app.accessibility

import app.payment.qr.ViewedError

sealed class ActivationState {
    object Idle : ActivationState()
    object Done : ActivationState()
    object Stopped: ActivationState()
    class Error(val error: ViewedError?) : ActivationState()
    class Activating(val startTime: Long, val step: Int) : ActivationState()
    class Ready(val ready: Boolean) : ActivationState()
}
