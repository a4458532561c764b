/*
 * Pairs a scan event type with the discovered device it refers to.
 */
package app.bluetooth

data class ScanEvent(val type: ScanEventType?, val item: DiscoveredDevice?)
