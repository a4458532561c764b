package app.transaction

/**
 * A DeviceLink state that holds the open session.
 */
interface ActiveConnection {
    val connection: TouchSession
}
