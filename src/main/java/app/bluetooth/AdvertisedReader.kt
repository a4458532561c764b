@file:JvmName("AdvertisedReader")

package app.bluetooth

/**
 * What a V2 reader advertises besides its service and name: its manufacturer-specific data (the
 * scan record the reader scan reads), laid out as
 *   byte 0     the model id (ModelCatalog),
 *   bytes 1-2  the product id, big-endian,
 *   byte 3     the power state (app.statemachine.PowerState code).
 * A device without manufacturer data has no scan record; fields it lacks read as 0.
 */
val DiscoveredDevice.scanRecord: ByteArray?
    get() = if (manufacturerData.size() > 0) manufacturerData.valueAt(0) else null

val DiscoveredDevice.modelId: Int
    get() = scanRecord?.takeIf { it.isNotEmpty() }?.let { it[0].toInt() and 0xff } ?: 0

val DiscoveredDevice.productId: Short
    get() = scanRecord?.takeIf { it.size >= 3 }?.let { (((it[1].toInt() and 0xff) shl 8) or (it[2].toInt() and 0xff)).toShort() } ?: 0
