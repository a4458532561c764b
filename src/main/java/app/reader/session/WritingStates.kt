package app.reader.session

import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ScreenState

/**
 * The reader started writing its configuration (ReaderState.BaseState.ConfigurationStarting).
 */
interface WritingStarted : ScreenState.WritingState

/**
 * Writing the reader's configuration failed (ReaderState.BaseState.ConfigurationFailing).
 */
interface WritingFailed : ScreenState.WritingState {
    val error: ErrorInfo
}

/** The reader's colour variant. */
val Device.variant: DeviceColor get() = mode

/** The reader type that analytics reports: the model's name. */
fun DatecsVersion.readerType(variant: DeviceColor): String = toString()
