/*
 * Adds update to StateFlow; create returns a StateFlowImpl that asks Scheduler.create() for a
 * scheduler on each subscribe call.
 */
package app.state2

import app.scheduler.Scheduler

interface MutableStateFlow<T> : StateFlow<T> {
	fun update(transform: (T) -> T): Boolean

	companion object {
		fun <T> create(value: T, changeListener: ((T, T) -> Unit)? = null): MutableStateFlow<T> {
			return StateFlowImpl(value, changeListener, DefaultStateSupplier)
		}

		private object DefaultStateSupplier : () -> Scheduler {
			override fun invoke(): Scheduler {
				return Scheduler.create()
			}
		}
	}
}
