package emv

/**
 * The card data in a reader frame: each top-level TLV entry of the payload by its EMV tag, with its
 * value bytes. A tag that comes twice keeps its last value.
 */
fun parseCardData(frame: Frame): Map<Long, ByteArray> =
    frame.keys.lazyApply { it.next() }.associate { it.emvTag to it.toList().toByteArray() }
