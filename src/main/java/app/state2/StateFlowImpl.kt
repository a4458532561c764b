/*
 * Keeps a value under the instance lock and pushes changes to listeners. update stores the
 * transformed value, calls the change listener synchronously, then posts the new value to every
 * slot's scheduler. addListener posts the current value at once.
 */
package app.state2

import app.scheduler.Scheduler

class StateFlowImpl<T>(
	value: T,
	private val changeListener: ((T, T) -> Unit)?,
	private val initialValueProvider: () -> Scheduler,
) : MutableStateFlow<T> {
	private val slots: MutableList<Slot<T>> = mutableListOf()
	override var value: T = value
		private set

	private var isUpdating = false

	override fun update(transform: (T) -> T): Boolean = synchronized(this) {
		// Catches an update made from inside changeListener, which the reentrant lock would
		// otherwise let through.
		if (isUpdating) throw AssertionError("Nested changes are not allowed")

		val oldValue = value
		val newValue = transform(oldValue)
		// Reference comparison: an equal but distinct object still counts as a change.
		if (oldValue === newValue) {
			// Значение не изменилось
			return false
		}

		value = newValue

		isUpdating = true
		changeListener?.invoke(oldValue, newValue)
		isUpdating = false

		slots.forEach {
			it.context.post {
				it.collector?.onChanged(newValue)
			}
		}

		return true
	}

	override fun addListener(listener: StateListener<T>, scheduler: Scheduler) {
		val slot = Slot(listener, scheduler)
		val snapshot = synchronized(this) {
			if (slots.find { it.collector == listener } != null) return
			slots += slot
			value
		}
		scheduler.post {
			slot.collector?.onChanged(snapshot)
		}
	}

	override fun removeListener(listener: StateListener<T>) {
		synchronized(this) {
			slots.removeAll {
				if (it.collector == listener) {
					// Clearing the collector makes callbacks already posted for this slot do
					// nothing.
					it.collector = null
					true
				} else {
					false
				}
			}
		}
	}

	override fun subscribe(listener: StateListener<T>) {
		addListener(listener, initialValueProvider())
	}

	private class Slot<T>(
		@Volatile var collector: StateListener<T>?,
		val context: Scheduler,
	)
}
