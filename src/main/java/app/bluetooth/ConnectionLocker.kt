/*
 * Blocks a caller until the scanner reports that it is connecting to one address, so the
 * connection can be held like a lock. lock() registers a listener on the scanner's state flow and
 * waits on a condition. The listener's callbacks run through the given Scheduler, move the integer
 * state and signal the waiter. A Working state makes the locker send Connect; a Connecting state
 * for this address means success, and Disabled or Stopped means failure. After a successful lock,
 * unlock() must be called: it sends Connected and resets to idle.
 */
package app.bluetooth

import app.platform.Logger
import app.scheduler.Scheduler
import app.state2.StateListener
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ConnectionLocker(
    private val address: String,
    private val scanner: CommandScanner, private val tag: Scheduler
) : ConnectionLock {
    private val stateChanged: Condition
    private val lock: ReentrantLock

    // 0 = idle, 1 = trying to connect, 2 = connected, 3 = failed
    private var state = 0
    /**
     * Messages from the current lock cycle, cleared by each lock(). The whole list is dumped to
     * the logger if a nested lock is attempted.
     */
    private val log: MutableList<String>
    private val listener: StateListener<Scanner.State?>

    init {
        lock = ReentrantLock()
        stateChanged = lock.newCondition()
        log = ArrayList<String>()
        listener = object : StateListener<Scanner.State?> {
            override fun onChanged(newState: Scanner.State?) {
                if (newState is Scanner.State.Disabled) {
                    onDisabled()
                } else if (newState is Scanner.State.Stopped) {
                    onStopped()
                } else if (newState is Scanner.State.Connecting) {
                    onConnecting(newState)
                } else if (newState is Scanner.State.Working) {
                    onWorking()
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun lock(tag: String?, timeout: Long, unit: TimeUnit?): Boolean {
        lock.withLock {
            // Any state other than idle means an earlier lock() is still waiting or was never
            // followed by unlock().
            if (state != 0) {
                val txt = log.mapIndexed { index, t -> "$index: $t" }.joinToString("\n")
                Logger.LogTags.bluetooth.log(txt)
                throw AssertionError("Nested lock attempt state=$state")
            }
            log.clear()
            val msg = "lock(state=" + stateName(state) + ", tag=" + tag + ")"
            Logger.LogTags.bluetooth.log(msg)
            log.add(msg)
            state = 1
            // The lock is held here, so callbacks on other threads block until await releases it
            // and cannot signal before the wait begins.
            scanner.state.addListener(listener, this.tag)
            try {
                // If the timeout passes with no signal, await returns false; the state goes back
                // to idle and the caller gets false.
                if (!stateChanged.await(timeout, unit)) {
                    state = 0
                    return false
                }
                // State 3 comes from onDisabled or onStopped.
                if (state == 3) {
                    state = 0
                    throw IOException("Failed to switch to connecting state")
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag before wrapping the interruption as an IOException.
                state = 0
                Thread.currentThread().interrupt()
                throw IOException(e)
            } finally {
                // Runs on every exit path. On success the state stays 2, so unlock() can tell that
                // the connection was reached.
                scanner.state.removeListener(listener)
                Logger.LogTags.bluetooth.log("Connection locker unlocked")
            }
            return true
        }
    }

    override fun unlock() {
        lock.withLock {
            val msg = "unlock(state=" + stateName(state) + ")"
            Logger.LogTags.bluetooth.log(msg)
            log.add(msg)
            // Connected is sent only when the connection was reached, after a successful lock().
            if (state == 2) {
                scanner.sendCommand(CommandScanner.Command.Connected(address))
            }
            state = 0
        }
    }

    /**
     * Events for other addresses are dropped before taking the lock. Only a waiting attempt (state
     * 1) moves to connected (state 2).
     */
    private fun onConnecting(connecting: Scanner.State.Connecting) {
        if (connecting.address != address) {
            return
        }
        lock.withLock {
            val msg = "onConnecting(state=" + stateName(state) + ")"
            Logger.LogTags.bluetooth.log(msg)
            log.add(msg)
            if (state != 1) {
                return
            }
            state = 2
            stateChanged.signal()
        }
    }

    /**
     * A Disabled state during a wait marks failure, and the woken lock() throws IOException.
     */
    private fun onDisabled() {
        lock.withLock {
            val msg = "onDisabled(state=" + stateName(state) + ")"
            Logger.LogTags.bluetooth.log(msg)
            log.add(msg)
            if (state != 1) {
                return
            }
            state = 3
            stateChanged.signal()
        }
    }

    /**
     * A Stopped state during a wait is handled like Disabled: state 3, and the waiter is woken.
     */
    private fun onStopped() {
        lock.withLock {
            val msg = "onStopped(state=" + stateName(state) + ")"
            Logger.LogTags.bluetooth.log(msg)
            log.add(msg)
            if (state != 1) {
                return
            }
            state = 3
            stateChanged.signal()
        }
    }

    /**
     * The flag lets Connect be sent after the lock is released, so the scanner call is made
     * without holding it.
     */
    private fun onWorking() {
        var sendCommand = false
        lock.withLock {
            val msg = "onWorking(state=" + stateName(state) + ")"
            Logger.LogTags.bluetooth.log(msg)
            log.add(msg)
            if (state != 1) {
                return
            }
            sendCommand = true
        }
        if (sendCommand) {
            scanner.sendCommand(CommandScanner.Command.Connect(address))
        }
    }

    /**
     * Maps state codes to names for log text; any value outside 0 to 3 gives "Unknown".
     */
    private fun stateName(state: Int): String {
        when (state) {
            0 -> return "Idle"
            1 -> return "TryingToConnect"
            2 -> return "Connect"
            3 -> return "Failed"
        }
        return "Unknown"
    }
}
