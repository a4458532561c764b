package app.config

import app.update.UpdateResult
import card.reader.CardReader
import info.withUpdate
import screen.DeviceDefaults

// The V2 machine's names for the reader it builds from a descriptor fetch and for a reader with
// another upload state: the same as the V1 machine's DeviceDefaults.createDeviceInfo and withUpdate.

/** A fresh reader holding only what fetching its update descriptors gave. */
fun CardReader.CardReaderCompanion.getSession(descriptors: UpdateResult): CardReader =
    DeviceDefaults.createDeviceInfo(signature = descriptors)

/** This reader with another upload state; its card status and battery stay. */
fun CardReader.withUploadState(uploadState: UpdateResult): CardReader = withUpdate(updateState = uploadState)
