package app.reader2

/**
 * A reader found by a scan: the scanners' name for ScanResultInfo.
 */
typealias DiscoveredReader = ScanResultInfo
