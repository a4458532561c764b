/*
 * Defines the Bluetooth scanner contract: an observable state, connection and session calls,
 * filtered scans, and start and stop. State is a closed hierarchy. Bonding and Connecting carry
 * the target address and the state they replaced, and each Stopping state keeps the state it is
 * leaving. DeviceBonder and ConnectionLocker listen to this flow and filter events by address. The
 * companion holds a shared scheduler and a factory that builds a BluetoothScanner with default
 * platform and scan settings.
 */
package app.bluetooth

import android.content.Context
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.StateFlow
import ble.gatt.ScanConfigs
import java.util.concurrent.TimeUnit

interface Scanner {
    val state: StateFlow<State?>
    fun connect(device: Dispatcher?, timeout: Long, unit: TimeUnit?): ScanOperation?
    fun openSession(brand: String?, model: Int): Dispatcher?
    fun startScan(filter: ScanFilter2): ScanHandle?
    fun start()
    fun stop()
    sealed class State {
        // Carries the bonder so listeners can tell which request is being handled. toString leaves
        // out previous.
        class Bonding
            (val address: String, val bonder: Bonder, previous: State) : State() {
            val previous: State
            override fun toString(): String {
                return "Bonding($address)"
            }

            init {
                this.previous = previous
            }
        }

        // Listeners such as ConnectionLocker compare address to find their own connection.
        class Connecting
            (val address: String, previous: State) : State() {
            val previous: State
            override fun toString(): String {
                return "Connecting[$address]"
            }

            init {
                this.previous = previous
            }
        }

        object ClassicScanning : State() {
            override fun toString(): String {
                return "ClassicScanning"
            }
        }

        object LowEnergyScanning : State() {
            override fun toString(): String {
                return "LowEnergyScanning"
            }
        }

        // Keeps the state that was active when stopping began, and shows it in toString.
        class StoppingClassicScan(val previous: State) : State() {
            override fun toString(): String {
                return "StoppingClassicScan [$previous]"
            }
        }

        class StoppingLowEnergyScan(val previous: State) : State() {
            override fun toString(): String {
                return "StoppingLowEnergyScan  [$previous]"
            }
        }

        object Disabled : State() {
            override fun toString(): String {
                return "Disabled"
            }
        }

        object Denied : State() {
            override fun toString(): String {
                return "Denied"
            }
        }

        object Working : State() {
            override fun toString(): String {
                return "Working"
            }
        }

        object Stopped : State() {
            override fun toString(): String {
                return "Stopped"
            }
        }
    }

    companion object {
        /**
         * Created once when the companion is initialised, and shared by every user of Scanner.tag.
         */
        val tag = Scheduler.create("bluetooth")

        /**
         * Passes the nullable context straight through, and builds scan settings from the default
         * platform's device info.
         */
        fun create(context: Context?): Scanner {
            return BluetoothScanner(
                context,
                Platform.DEFAULT,
                ScanConfigs.createScanSettings(Platform.DEFAULT.deviceInfo),
            )
        }
    }
}
