package app.reader

import app.scheduler.Scheduler

/**
 * The one reader thread: the reader store, its state machines, timers and the update notification
 * all run on it. Started on first use.
 */
private val readerSchedulerLazy = lazy { Scheduler.create("reader") }

fun Scheduler.Companion.readerScheduler(): Scheduler = readerSchedulerLazy.value

/**
 * The reader state machines' timers run on the reader thread, ordered with their actions.
 */
fun Scheduler.Companion.createClock(): Scheduler = readerScheduler()

/**
 * The scheduler that ReaderStore.createStore hands to every part it builds.
 */
fun wrap(factory: Scheduler.Companion): Scheduler = factory.readerScheduler()
