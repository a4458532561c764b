/*
 * Tracks the notification to show and the bound service that shows it. The states are Idle,
 * Disconnected (a payload waiting for a service) and Connected (a payload plus a service). Actions
 * from send and from the service-connection callbacks are reduced into a new state, and the
 * callbacks are first posted to the main scheduler. On a change, applyStateChange tells the
 * listener when Disconnected or Idle is entered and asks a connected service to show its payload.
 */
package reader.update

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import reader.update.NotificationSink.NotificationAction

class UpdateNotificationServiceLinker(
    private val listener: ConnectionListener,
    private val mainExecutor: Scheduler
) : NotificationSink, ServiceConnection {
    /**
     * The callback given at creation forwards the previous and new state to applyStateChange.
     */
    private val stateHolder: MutableStateFlow<State> = MutableStateFlow.create(State.Idle) { prev, cur ->
        applyStateChange(prev, cur)
    }

    fun applyStateChange(old: State, new: State) {
        if (old !is State.Disconnected && new is State.Disconnected) {
            listener.onDisconnected(this)
        }
        if (old !is State.Idle && new is State.Idle) {
            listener.onIdle(this)
        }
        // A ShowNotification while Connected builds a fresh Connected, so the service is asked to
        // show the new payload as well.
        if (new is State.Connected) new.binder.showNotification(new.device)
    }

    fun reduce(state: State, action: NotificationAction): State = when (state) {
        is State.Idle -> onIdleEvent(state, action)
        is State.Disconnected -> onDisconnectedEvent(state, action)
        is State.Connected -> onConnectedEvent(state, action)
    }

    sealed class State {
        object Idle : State()
        class Disconnected(val device: NotificationPayload) : State()
        class Connected(val device: NotificationPayload, val binder: ProcessingMode) : State()
    }

    override fun send(action: NotificationAction) {
        stateHolder.update { reduce(it, action) }
    }

    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        mainExecutor.post {
            // Posting keeps connection events on the same scheduler as other sends.
            send(NotificationAction.Connect(iBinder as ProcessingMode))
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        mainExecutor.post { send(NotificationAction.Clear) }
    }

    private fun onConnectedEvent(state: State.Connected, event: NotificationAction): State = when (event) {
        is NotificationAction.ShowNotification -> State.Connected(event.notification, state.binder)
        is NotificationAction.Dismiss -> State.Idle
        is NotificationAction.Connect -> throw AssertionError()
        is NotificationAction.Clear -> State.Idle
    }

    private fun onDisconnectedEvent(state: State.Disconnected, event: NotificationAction): State = when (event) {
        is NotificationAction.ShowNotification -> State.Disconnected(event.notification)
        is NotificationAction.Dismiss -> State.Idle
        is NotificationAction.Connect -> State.Connected(state.device, event.connection)
        is NotificationAction.Clear -> State.Idle
    }

    /**
     * Only ShowNotification leaves Idle; a Connect arriving first is ignored, so the service is
     * not kept until a later Connect arrives.
     */
    private fun onIdleEvent(state: State.Idle, event: NotificationAction): State = when (event) {
        is NotificationAction.ShowNotification -> State.Disconnected(event.notification)
        is NotificationAction.Dismiss -> state
        is NotificationAction.Connect -> state
        is NotificationAction.Clear -> state
    }
}
