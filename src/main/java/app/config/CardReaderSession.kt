package app.config

import app.backend.UploadState
import app.update.UpdateResult
import card.reader.CardReader
import screen.DeviceDefaults

// The reader copies the V2 machine (ReaderStateMachine2) builds: the reader its descriptor fetch
// yields, and the reader with the upload state of a running update.

/** A fresh reader whose update result is the fetched descriptors (status and battery unknown), as the V1 machine builds it. */
fun CardReader.CardReaderCompanion.getSession(descriptors: UpdateResult): CardReader =
    DeviceDefaults.createDeviceInfo(signature = descriptors)

/** This reader with another upload state as its update result; card status and session stay. */
internal fun CardReader.withUploadState(uploadState: UploadState): CardReader {
    val reader = this
    return object : CardReader {
        override fun getStatus() = reader.status
        override fun getResult(): UpdateResult = uploadState
        override fun getSession() = reader.session
        override fun toString(): String = "CardReader(${reader.status}, $uploadState)"
    }
}
