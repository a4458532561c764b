package app.bluetooth

/** What a scan event tells of its device. */
enum class ScanEventType {
    DeviceFound,
    DeviceLost
}

/** Which radio a ScanFilter2 scans with. */
enum class ScanType {
    Classic,
    LowEnergy
}
