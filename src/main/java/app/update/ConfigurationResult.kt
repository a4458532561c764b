package app.update

import card.reader.Snapshot

/**
 * A reader's stored configuration: its named command blocks, when it was made and for which reader
 * software, and whether the backend has a software update for it. It is valid for one day and only
 * for the same software (ReaderConfiguratorKt.isValid).
 */
class ConfigurationResult(
    val snapshots: Map<String, Snapshot>,
    val timestamp: Long,
    val versionName: String?,
    val firmwareVersion: String?,
    val softwareUpdate: ReaderSoftwareUpdate = ReaderSoftwareUpdate.UpToDate
)
