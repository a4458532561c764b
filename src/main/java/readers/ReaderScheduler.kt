package readers

import app.reader.wrap
import app.scheduler.Scheduler

/**
 * The shared reader thread (app.reader.readerScheduler), as ReaderStateMachine names it.
 */
val Scheduler.Companion.readerScheduler: Scheduler
    get() = wrap(this)
