/*
 * Models each server message the parser recognises: keep-alive ping, subscription acknowledgement,
 * scan and processing progress, completion with an acknowledgement URL, or failure.
 */
package app.model

import app.model.QrcClient.ClientFailure

internal sealed class IncomingMessage {
    object Ping : IncomingMessage()
    class Subscribed(val sessionUuid: String) : IncomingMessage()
    object Scanned : IncomingMessage()
    object Processed : IncomingMessage()
    class Completed(val ackUrl: String) : IncomingMessage()
    class Failed(
        val error: ClientFailure,
        val message: String?
    ) : IncomingMessage()
}
