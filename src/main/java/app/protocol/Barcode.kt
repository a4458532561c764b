package app.protocol

import emv.Frame

/** The barcode that a reader's scan reply (1285) carries: its payload as text. */
fun Frame.toBarcode(): String = String(ByteArray(dataLength) { get(it) }, Charsets.US_ASCII)
