package com.zalsavel.payments.android.readers

import card.reader.DatecsVersion
import card.reader.DeviceColor

/**
 * A saved reader as the reader details screen shows it. Only a connected reader has an update state.
 */
sealed class CardReaderState(val reader: Reader) {
    class Connected(reader: Reader, val updateState: UpdateState) : CardReaderState(reader)

    class NotConnected(reader: Reader) : CardReaderState(reader)

    class Reader(
        val name: String,
        val model: DatecsVersion,
        val hardwareVariant: DeviceColor,
        val serialNumber: String,
        val features: Features,
        val versionInfo: VersionInfo
    )

    class Features(val isBuiltIn: Boolean)

    class VersionInfo(val softwareVersion: String, val hardwareVersion: String, val bootloaderVersion: String?)
}

/**
 * Software update of a connected reader; progress is a percentage.
 */
sealed class UpdateState {
    object Checking : UpdateState()
    object Available : UpdateState()
    class Downloading(val progress: Double) : UpdateState()
    object Pending : UpdateState()
    object Installing : UpdateState()
}
