package app.reader.session

import card.reader.ScreenState

/**
 * The reader screens during which the reader's configuration is kept fresh (ReaderRegistry).
 */
enum class ProcessingMode {
    Ready
}

/**
 * A reader screen on which the reader is connected and idle, so its configuration may be refreshed.
 */
interface ReaderConnectedScreen : ScreenState {
    val model: ProcessingMode
}

/**
 * The modes whose configuration is refreshed when the network comes back.
 */
object QrCodeSource {
    fun modes(): List<ProcessingMode> = ProcessingMode.values().toList()
}
