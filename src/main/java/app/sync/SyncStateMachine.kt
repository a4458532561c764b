package app.sync

import android.content.Context
import app.auth.AuthService
import app.auth.ServiceLocator
import app.core.UserAgentInfo
import app.network2.NetworkMonitor
import app.state2.MutableStateFlow
import app.state2.StateFlow
import com.zalsavel.android.core.data.result.Success

/**
 * One background sync run: with a network and a logged-in user, the user's configuration is read
 * again from the backend. In a sandbox nothing is synced.
 */
class SyncStateMachine internal constructor(
    private val networkMonitor: NetworkMonitor,
    private val sandbox: Boolean,
    private val mutableState: MutableStateFlow<State> = MutableStateFlow.create(State.Idle),
) {
    sealed class State {
        object Idle : State() {
            override fun toString() = "Idle"
        }

        object Syncing : State() {
            override fun toString() = "Syncing"
        }

        /** The last run's outcome; a failed run is to be tried again. */
        class Done(val success: Boolean) : State() {
            override fun toString() = "Done($success)"
        }
    }

    val state: StateFlow<State> = mutableState

    /** Runs a sync unless one is running; [onDone] gets whether it succeeded. */
    fun sync(onDone: (Boolean) -> Unit) {
        if (!mutableState.update { if (it == State.Syncing) it else State.Syncing }) return
        val finish = { success: Boolean ->
            mutableState.update { State.Done(success) }
            onDone(success)
        }
        val authService = runCatching { ServiceLocator.getService(AuthService::class.java) }.getOrNull()
        when {
            sandbox -> finish(true)
            networkMonitor.state.value !is NetworkMonitor.ConnectionState.ConnectedState -> finish(false)
            authService == null || !authService.isLoggedIn() -> finish(true)
            else -> authService.syncUserConfig(true) { finish(it is Success) }
        }
    }

    companion object {
        fun create(context: Context, networkMonitor: NetworkMonitor, userAgentInfo: UserAgentInfo, sandbox: Boolean): SyncStateMachine =
            SyncStateMachine(networkMonitor, sandbox)
    }
}
