package card.reader

import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener

/**
 * A checker that asks only for the given requirements of another checker: the denials of pos that
 * are not in requirements are ignored (ReaderFactory.create).
 */
internal class GetRequest(
    private val requirements: List<Requirement>,
    pos: Analytics,
    scheduler: Scheduler
) : Analytics {
    private val mutableState = MutableStateFlow.create(restrict(pos.state.value))
    override val state: StateFlow<Analytics.Result> = mutableState

    init {
        pos.state.addListener(StateListener { value ->
            val result = restrict(value)
            mutableState.update { result }
        }, scheduler)
    }

    private fun restrict(result: Analytics.Result): Analytics.Result = when (result) {
        is Analytics.Result.Finished -> result
        is Analytics.Result.Failed -> {
            val denials = result.denials.filter { it in requirements }
            if (denials.isEmpty()) Analytics.Result.Finished else Analytics.Result.Failed(denials)
        }
    }
}
