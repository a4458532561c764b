package app.update.state

import card.reader.ScreenState

/**
 * The reader states of a software update: running, failed, and rebooting into the new software
 * (app.statemachine.ReaderState.BaseState.Update*).
 */
interface UpdateState : ScreenState {
    interface ActiveUpdate : UpdateState

    interface FailedUpdate : UpdateState

    interface RebootingUpdate : UpdateState
}
