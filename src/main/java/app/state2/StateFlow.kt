package app.state2

import app.scheduler.Scheduler

/**
 * A value that changes over time. Each listener gets the current value when added, then every
 * later value, on the scheduler it was added with.
 */
interface StateFlow<out T> {
	val value: T

	fun addListener(listener: StateListener<T>, scheduler: Scheduler)

	fun removeListener(listener: StateListener<T>)

	/** Adds the listener on a scheduler of the calling thread. */
	fun subscribe(listener: StateListener<T>)
}
