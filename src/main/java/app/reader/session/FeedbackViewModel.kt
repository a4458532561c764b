package app.reader.session

import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import card.reader.Record
import card.reader.Snapshot

/**
 * The backend's reader configuration answer ("datecs/config") as ReaderConfigurationParser reads
 * it: EMV commands in order, named command blocks, protocol state, conversation context, software
 * update state and PIN bypass support.
 */
class FeedbackViewModel(
    val commands: List<Record>,
    val blocks: Map<String, Snapshot>,
    val protocolState: String,
    val conversationContext: String?,
    val softwareUpdate: ReaderSoftwareUpdate,
    val pinByPassSupported: PinByPassSupported
)
