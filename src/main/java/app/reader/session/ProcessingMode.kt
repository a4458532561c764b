package app.reader.session

import card.reader.ScreenState

/**
 * The reader screens from which the reader's configuration is tried again (ReaderRegistry).
 */
enum class ProcessingMode {
    ConfigurationFailed
}

/**
 * A reader screen on which the reader is connected and its configuration failed, so it may be configured again.
 */
interface ReaderConnectedScreen : ScreenState {
    val model: ProcessingMode
}

/**
 * The modes whose configuration is tried again when the network comes back.
 */
object QrCodeSource {
    fun modes(): List<ProcessingMode> = ProcessingMode.values().toList()
}
