/*
 * Runs one blocking bond attempt for a Bluetooth device through the command scanner. bond() marks
 * the bonder busy, listens to scanner state and waits on a condition. When the scanner is Working,
 * the bonder sends a Bond command that carries itself. A Bonding state for this device then either
 * succeeds at once, if the device is already bonded, or calls createBond(). Updates from
 * onBondStateChanged finish the wait. Disabled, Stopped, a BOND_NONE result or a failed
 * createBond() mark failure. Whatever the outcome, bond() removes its listener, sends Bonded and
 * returns to idle.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import app.scheduler.Scheduler
import app.state2.StateListener
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DeviceBonder(
    private val scanner: CommandScanner, private val tag: Scheduler,
    private val device: BluetoothDevice
) : Bonder {
    private val bondCondition: Condition
    private val lock: ReentrantLock

    // 0 = idle, 1 = bonding, 3 = failed
    private var state = 0
    private val stateListener: StateListener<Scanner.State?>

    init {
        lock = ReentrantLock()
        bondCondition = lock.newCondition()
        stateListener = object : StateListener<Scanner.State?> {
            override fun onChanged(newState: Scanner.State?) {
                if (newState is Scanner.State.Disabled) {
                    onDisabled()
                } else if (newState is Scanner.State.Stopped) {
                    onStopped()
                } else if (newState is Scanner.State.Working) {
                    onWorking()
                } else if (newState is Scanner.State.Bonding) {
                    onBonding(newState)
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun bond(timeout: Long, unit: TimeUnit?): Boolean {
        lock.withLock {
            // A non-idle state means another bond() is still in progress.
            if (state != 0) {
                throw AssertionError("Nested bond attempt")
            }
            state = 1
            scanner.state.addListener(stateListener, tag)
            try {
                // On timeout the caller gets false; the finally block still sends Bonded and
                // resets the state.
                if (!bondCondition.await(timeout, unit)) {
                    return false
                }
                // State 3 comes from any of the failure paths, each of which signals the waiter.
                if (state == 3) {
                    throw IOException("Failed to switch to bonding state")
                }
            } catch (e: InterruptedException) {
                throw IOException(e)
            } finally {
                scanner.state.removeListener(stateListener)
                // Sent on every exit path, including failure, timeout and interruption.
                scanner.sendCommand(CommandScanner.Command.Bonded(device.address))
                state = 0
            }
            return true
        }
    }

    private fun onBonding(bonding: Scanner.State.Bonding) {
        if (bonding.address != device.address) {
            return
        }
        lock.withLock {
            if (state != 1) {
                return
            }
            // The device is already bonded, so the state is reset and the waiter is woken. The
            // waiter sees a state other than 3 and returns true.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                state = 0
                bondCondition.signalAll()
            } else if (device.bondState == BluetoothDevice.BOND_NONE) {
                // If createBond() returns false, the request did not start and the attempt fails
                // at once. Otherwise the wait continues until onBondStateChanged reports a result.
                if (!device.createBond()) {
                    state = 3
                    bondCondition.signalAll()
                }
            }
        }
    }

    /**
     * BOND_BONDING is an intermediate state and is ignored. BOND_NONE marks failure, and any other
     * value wakes the waiter as success.
     */
    override fun onBondStateChanged(bondState: Int) {
        if (bondState == BluetoothDevice.BOND_BONDING) {
            return
        }
        lock.withLock {
            if (state != 1) {
                return
            }
            if (bondState == BluetoothDevice.BOND_NONE) {
                state = 3
            }
            bondCondition.signalAll()
        }
    }

    /**
     * Disabled during an attempt marks failure, and the waiter is woken.
     */
    private fun onDisabled() {
        lock.withLock {
            if (state != 1) {
                return
            }
            state = 3
            bondCondition.signalAll()
        }
    }

    /**
     * Stopped is handled like Disabled: state 3, and the waiter is woken.
     */
    private fun onStopped() {
        lock.withLock {
            if (state != 1) {
                return
            }
            state = 3
            bondCondition.signalAll()
        }
    }

    private fun onWorking() {
        // Sent on every Working notification, without checking the bonder's state.
        scanner.sendCommand(CommandScanner.Command.Bond(device.address, this))
    }
}
