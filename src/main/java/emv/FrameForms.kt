package emv

// The frame readers as the V2 machine (ReaderStateMachine2) calls them, on the frame itself.

/** The card data of the frame's payload, by EMV tag (see parseCardData). */
fun Frame.parseCardData(): Map<Long, ByteArray> = parseCardData(this)

/** The frame's top-level TLV tags with their values. */
fun Frame.parseTags(): Map<Long, ByteArray> = parseCardData(this)

/** The amount the frame carries (see parseAmount). */
fun Frame.parseAmount(): Long = parseAmount(this)

/** The frame's data bytes, copied. */
val Frame.payload: ByteArray get() = ByteArray(dataLength) { get(it) }

/** The frame's command code, by which the V2 machine pairs a response with the frame before it. */
val Frame.commandId: Int get() = code
