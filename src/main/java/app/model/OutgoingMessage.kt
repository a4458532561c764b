/*
 * Models the two messages the client sends: a pong and a subscription.
 */
package app.model

internal sealed class OutgoingMessage {
    object Pong : OutgoingMessage()
    class Subscribe(val sessionUuid: String) : OutgoingMessage()
}
