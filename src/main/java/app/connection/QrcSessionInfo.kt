package app.connection

/**
 * A payment session created on the QR-code service: the session uuid subscribed to on the socket,
 * the payload the QR code shows, the amount, the payment id (the location the service answered
 * with) and the socket URL.
 */
class QrcSessionInfo(
    val qrcSessionUuid: String,
    val qrcPayload: String,
    val amount: Long,
    val sessionId: String,
    val wssUrl: String,
)
