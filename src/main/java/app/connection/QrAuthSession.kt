/*
 * Contract for a QR-code payment authorization: callers read the payment details, observe progress
 * through a StateFlow and send user actions through submit. States move forward from Initial to
 * one of two terminal states, carrying the QR payload to display, the final PaymentResult, or the
 * PaymentFailure.
 */
package app.connection

import app.state2.StateFlow
import payments.model.PaymentResult

interface QrAuthSession {
  val details: PaymentData
  val state: StateFlow<QrAuthState>

  fun submit(action: QrAuthAction)

  sealed class QrAuthAction(private val label: String) {
    override fun toString() = label

    // Cancel is the only action, so a when over QrAuthAction needs no else branch.
    object CancelAction : QrAuthAction("Cancel")
  }

  /** Initial -> Starting -> QrCodePayload -> Scanned -> Authorizing -> Completed | Failed. */
  sealed class QrAuthState(private val label: String) {
    override fun toString() = label

    object InitialState : QrAuthState("Initial")
    object StartingState : QrAuthState("Starting")
    /**
     * Only this state carries the payload string to render as the QR code.
     */
    class QrCodePayloadState(val payload: String) : QrAuthState("QrCodePayload")
    object ScannedState : QrAuthState("Scanned")
    object AuthorizingState : QrAuthState("Authorizing")
    class CompletedState(val result: PaymentResult) : QrAuthState("Completed")
    class FailedState(val error: PaymentFailure) : QrAuthState("Failed")
  }

  /**
   * Empty companion lets extension functions be declared on QrAuthSession itself.
   */
  companion object
}
