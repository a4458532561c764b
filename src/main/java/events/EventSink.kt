package events

/** Takes what a GATT profile's device sends, decoded, and the profile's failures. */
interface EventSink {
    fun onPayload(payload: ByteArray)

    fun onFailure()
}
