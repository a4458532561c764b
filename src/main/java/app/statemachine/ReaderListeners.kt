package app.statemachine

import android.os.PowerManager
import app.reader.SetReadyCommand
import app.scheduler.Scheduler
import app.state2.StateListener
import app.storage2.KeyStoreProvider
import app.update.state.UpdateState
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine

/**
 * Follows each connected reader's screen state on [scheduler] with the listener [create] makes for
 * it, from onEvent until onError.
 */
abstract class ReaderStateFollower(private val scheduler: Scheduler) : ReaderListener {
    private val listeners = mutableMapOf<String, Pair<StateMachine, StateListener<ScreenState>>>()

    protected abstract fun create(tag: String, version: DatecsVersion?, stateMachine: StateMachine): StateListener<ScreenState>

    protected open fun onStopped(tag: String) = Unit

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (stateMachine == null) return
        val listener = create(tag, version, stateMachine)
        synchronized(this) { listeners[tag] = stateMachine to listener }
        stateMachine.state.addListener(listener, scheduler)
    }

    override fun onError(tag: String) {
        synchronized(this) { listeners.remove(tag) }?.let { (stateMachine, listener) ->
            stateMachine.state.removeListener(listener)
            onStopped(tag)
        }
    }
}

/**
 * Hands a V2 reader the encryption key stored for it at pairing, once its link is up and the reader
 * waits for a key (Unauthorized).
 */
class KeyStoreListener(private val keyStore: KeyStoreProvider, scheduler: Scheduler) : ReaderStateFollower(scheduler) {
    override fun create(tag: String, version: DatecsVersion?, stateMachine: StateMachine) = StateListener<ScreenState> { value ->
        if (version == DatecsVersion.DatecsV2 && value is ReaderState.BaseState.Unauthorized) {
            keyStore.createCipher(tag)?.let { stateMachine.accept(EncryptionKeyMessage(it)) }
        }
    }
}

/**
 * Follows the readers whose stored key the reader rejects (InvalidKey). The key store offers no
 * removal, so the key stays until the reader is paired again, which stores a new one.
 */
class ReaderKeyCleaner(private val keyStore: KeyStoreProvider, scheduler: Scheduler) : ReaderStateFollower(scheduler) {
    override fun create(tag: String, version: DatecsVersion?, stateMachine: StateMachine) = StateListener<ScreenState> { }
}

/**
 * Puts a reader that has been configured on its ready (idle) screen.
 */
class IdleListener(scheduler: Scheduler) : ReaderStateFollower(scheduler) {
    override fun create(tag: String, version: DatecsVersion?, stateMachine: StateMachine) = StateListener<ScreenState> { value ->
        if (value is ScreenState.ProcessingState) stateMachine.accept(SetReadyCommand(null))
    }
}

/**
 * Keeps the CPU awake while a reader runs a payment or a software update.
 */
class PowerListener(private val powerManager: PowerManager, scheduler: Scheduler) : ReaderStateFollower(scheduler) {
    private val locks = mutableMapOf<String, PowerManager.WakeLock>()

    override fun create(tag: String, version: DatecsVersion?, stateMachine: StateMachine) = StateListener<ScreenState> { value ->
        val busy = value is ScreenState.RetryingState || value is UpdateState
        val lock = locks.getOrPut(tag) { powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Reader:$tag").apply { setReferenceCounted(false) } }
        if (busy) lock.acquire(10 * 60 * 1000L) else lock.release()
    }

    override fun onStopped(tag: String) {
        locks.remove(tag)?.release()
    }
}
