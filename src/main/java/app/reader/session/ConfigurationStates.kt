package app.reader.session

import card.reader.ScreenState

/**
 * The reader states of a configuration run (app.statemachine.ReaderState.BaseState.Configuration*):
 * started, sending a batch, a batch's result, finished, failed.
 */
interface SessionState : ScreenState

interface ConfigurationBatchState : ScreenState

interface ConfigurationResultState : ScreenState

interface ConfigurationFinishedState : ScreenState

interface ConfigurationFailedState : ScreenState
