/*
 * Adapts an activation manager (DismissTexts) to the ActivationScope that screens use. The
 * returned object starts from the manager's current state converted by toScreen. It then listens
 * on the given scheduler and converts each later state the same way, keeping the held value when
 * sameEvent finds the new one equal. Screen actions go the other way, rewritten as manager actions
 * and passed to the manager's dispatch.
 */
package app.payment.qr

import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener

/**
 * Builds the ActivationScope of an activation manager: each manager state as the screen event it
 * stands for, and the screen's actions as manager actions.
 */
object EffectHandlerFactory {
    fun create(receiver: ActivationScope.Main, manager: DismissTexts, scheduler: Scheduler): ActivationScope =
        object : ActivationScope {
            private val state = MutableStateFlow.create(toScreen(manager.state.value)).also { flow ->
                manager.state.addListener(StateListener { value ->
                    val next = toScreen(value)
                    // Keeping old on an equal event means two Awaiting(flag = true) in a row leave
                    // the first ReadyChanged(true) object in place.
                    flow.update { old -> if (sameEvent(old, next)) old else next }
                }, scheduler)
            }

            override fun getState(): StateFlow<ActivationScope.State> = state

            // Maps Cancel to Start with the same UUID and SetAcknowledged to Store with its flag.
            // The when covers both sealed subclasses, so it needs no else.
            override fun dispatch(action: ActivationScope.Action) = manager.dispatch(
                when (action) {
                    is ActivationScope.Action.Cancel -> DismissTexts.Action.Start(action.uuid)
                    is ActivationScope.Action.SetAcknowledged -> DismissTexts.Action.Store(action.acknowledged)
                }
            )
        }

    /**
     * Nine manager states collapse to six screen events. Pending, Stopped and Expired all become
     * Stalled, and Loading and Retrying both become Started, so a screen cannot tell these apart.
     */
    private fun toScreen(state: DismissTexts.State): ActivationScope.State = when (state) {
        is DismissTexts.State.Pending,
        is DismissTexts.State.Stopped,
        is DismissTexts.State.Expired -> ActivationScope.State.Stalled
        is DismissTexts.State.Idle -> ActivationScope.State.Cancelled
        is DismissTexts.State.Ready -> ActivationScope.State.Completed
        is DismissTexts.State.Loading,
        is DismissTexts.State.Retrying -> ActivationScope.State.Started
        is DismissTexts.State.Failed -> ActivationScope.State.Failed(toViewedError(state.error))
        is DismissTexts.State.Awaiting -> ActivationScope.State.ReadyChanged(state.flag)
    }

    /**
     * Matches the five objects by equality and covers each one, so the when needs no else.
     */
    private fun toViewedError(error: DismissTexts.ViewedError): ViewedError = when (error) {
        DismissTexts.ViewedError.Cancelled -> ViewedError.NoLocationAvailable
        DismissTexts.ViewedError.Failed -> ViewedError.NetworkError
        DismissTexts.ViewedError.Loading -> ViewedError.BackendError
        DismissTexts.ViewedError.Idle -> ViewedError.FeatureNotEnabled
        DismissTexts.ViewedError.Unknown -> ViewedError.SellerDataError
    }

    /** Objects are one event each; Failed and ReadyChanged are the same event when they carry the same value. */
    private fun sameEvent(old: ActivationScope.State, new: ActivationScope.State): Boolean =
        old === new || (old is ActivationScope.State.ReadyChanged && new is ActivationScope.State.ReadyChanged && old.ready == new.ready) ||
            (old is ActivationScope.State.Failed && new is ActivationScope.State.Failed && old.error == new.error)
}
