package app.update.state

import app.update.UpdateProcess
import card.reader.ScreenState

/**
 * The reader states of a software update: running (the update being written to the reader, with
 * its device, reader and configuration; the V1 machine takes the update's steps in these loading
 * states), failed, and rebooting into the new software (app.statemachine.ReaderState.BaseState.Update*).
 */
interface UpdateState : ScreenState {
    interface ActiveUpdate : UpdateState, UpdateProcess.Running, ScreenState.LoadingState

    interface FailedUpdate : UpdateState

    interface RebootingUpdate : UpdateState
}
