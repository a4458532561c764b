package app.descriptors

import card.reader.ScreenState

/**
 * The reader states of a descriptor update: descriptors being fetched, and the batch that ends in a
 * device reset (app.statemachine.ReaderState.BaseState.FetchUpdateDescriptors / ...Batch).
 */
interface UpdateDescriptors {
    interface SoftwareUpdateResponse : ScreenState

    interface ResetDeviceResponse : ScreenState
}
