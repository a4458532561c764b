package livedata

import androidx.lifecycle.LiveData
import app.scheduler.Scheduler
import app.state2.StateFlow
import app.state2.StateListener

/**
 * A LiveData that follows the state flow while it has active observers; values arrive on the
 * main thread.
 */
fun <T> StateFlow<T>.toLiveData(): LiveData<T> = StateFlowLiveData(this)

private class StateFlowLiveData<T>(private val source: StateFlow<T>) : LiveData<T>() {
    private val listener = StateListener<T> { value = it }

    override fun onActive() {
        source.addListener(listener, Scheduler.main())
    }

    override fun onInactive() {
        source.removeListener(listener)
    }
}
