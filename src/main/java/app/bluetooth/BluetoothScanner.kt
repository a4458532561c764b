/*
 * Runs one state machine for the Bluetooth stack: classic discovery, LE scans, bonding and
 * connecting. System broadcasts and callers become commands posted to the scheduler, where apply
 * reduces the current state and publishes the result. Bond state changes skip reduce and go
 * straight to the active Bonding state's bonder. A scan asked for while the scanner is busy is
 * remembered in a flag and starts when working() next runs. start registers the receiver and
 * leaves Stopped; stop unregisters it and forces Stopped, in which every command is ignored.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.bluetooth2.BluetoothConnection
import app.bluetooth2.ClassicScanner
import app.bluetooth2.SppDevice
import app.platform.Logger
import app.platform.Platform
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.statemachine.sppUuid
import ble.gatt.BleScannerFactory
import card.reader.DatecsVersion
import ble.gatt.LeScanner
import java.util.concurrent.TimeUnit

/**
 * The scanner behind Scanner.create: one state for the whole Bluetooth stack, changed only by
 * commands run on Scanner.tag. Classic discovery, LE scans, bonding and connecting take turns:
 * Bond and Connect wait for Working, a scan asked for while another phase runs starts once the
 * scanner is back in Working.
 */
internal class BluetoothScanner(
    context: Context?,
    platform: Platform,
    settings: ScanSettings,
) : CommandScanner {
    /**
     * The application context when there is one, else the context as given; with none, start
     * registers nothing and openSession returns null for V2 readers.
     */
    private val context: Context? = context?.applicationContext ?: context
    private val scheduler = Scanner.tag
    private val stateStore = MutableStateFlow.create<Scanner.State?>(Scanner.State.Stopped)
    override val state: StateFlow<Scanner.State?>
        get() = stateStore

    /**
     * These two flags change even when the state does not, so working() can start a requested scan
     * later.
     */
    private var classicRequested = false
    private var lowEnergyRequested = false
    /**
     * Read and written only on the scheduler, which keeps registering and unregistering paired.
     */
    private var registered = false

    private val classic = ClassicScanner(this, scheduler)
    private val lowEnergy = LeScanner(this, scheduler, platform = platform, settings = settings)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> sendCommand(CommandScanner.Command.TurnOn)
                        // Turning off already counts as off, so the state goes to Disabled before
                        // the adapter is fully down.
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF ->
                            sendCommand(CommandScanner.Command.TurnOff)
                    }
                }
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    // Short.MIN_VALUE when the broadcast carries no signal strength.
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                    classic.onDeviceFound(device, rssi)
                }
                // Posted because it reads the state, which only changes on the scheduler.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> scheduler.post {
                    // Only a discovery that ends by itself is reported; one this scanner stops
                    // finishes in StoppingClassicScan or later.
                    if (stateStore.value is Scanner.State.ClassicScanning) {
                        classic.onScanStopped()
                    }
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    // Passed on as a command so the bonder hears it on the scheduler thread.
                    sendCommand(CommandScanner.Command.BondState(device.address, bondState))
                }
            }
        }
    }

    override fun connect(device: Dispatcher?, timeout: Long, unit: TimeUnit?): ScanOperation? = null

    /**
     * The reader at the address [brand] as the transports see it: a Datecs V2 reader's GATT
     * peripheral, any other reader's SPP channel. Its connecting waits for the scanner's turn.
     */
    override fun openSession(brand: String?, model: Int): Dispatcher? {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Null when there is no adapter or the address is malformed; checkBluetoothAddress wants
        // uppercase, as in "00:11:22:AA:BB:CC".
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(brand)) return null
        val device = adapter.getRemoteDevice(brand)
        // Each session gets its own lock on this address, which holds the scanner in Connecting
        // while the link opens.
        val lock = ConnectionLocker(device.address, this, scheduler)
        return if (model == DatecsVersion.DatecsV2.code) {
            BleScannerFactory.FACTORY.create(context ?: return null, this, null, lock, device)
        } else {
            // A device with no name is named by its address.
            SppDevice(device.name ?: device.address, BluetoothConnection(device, sppUuid(), lock))
        }
    }

    /**
     * The radio's own scanner opens the scan; the state changes it needs arrive as commands.
     */
    override fun startScan(filter: ScanFilter2): ScanHandle? = when (filter.type) {
        ScanType.Classic -> classic.startScan(filter)
        ScanType.LowEnergy -> lowEnergy.startScan(filter)
    }

    override fun start() {
        scheduler.post {
            if (!registered && context != null) {
                val filter = IntentFilter().apply {
                    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                    addAction(BluetoothDevice.ACTION_FOUND)
                    addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                }
                context.registerReceiver(receiver, filter)
                registered = true
            }
            // Only leaves Stopped, so a second start keeps whatever state is running.
            stateStore.update { if (it is Scanner.State.Stopped) adapterState() else it }
        }
    }

    override fun stop() {
        scheduler.post {
            if (registered) {
                context?.unregisterReceiver(receiver)
                registered = false
            }
            // Forced to Stopped; since reduce ignores every command in Stopped, only start leaves
            // it.
            stateStore.update { Scanner.State.Stopped }
        }
    }

    override fun sendCommand(command: CommandScanner.Command?) {
        command ?: return
        scheduler.post { apply(command) }
    }

    private fun apply(command: CommandScanner.Command) {
        Logger.LogTags.scanner.log("$command in ${stateStore.value}")
        // A null state is ignored.
        val current = stateStore.value ?: return
        if (command is CommandScanner.Command.BondState) {
            // Notices for another address, or outside Bonding, are dropped.
            if (current is Scanner.State.Bonding && current.address == command.address) {
                current.bonder.onBondStateChanged(command.bondState)
            }
            return
        }
        val next = reduce(current, command)
        // reduce hands back the same object when a command does not apply, so nothing is published
        // then.
        if (next !== current) {
            stateStore.update { next }
            // The stopping phases last one step: the scanners see them and stop, then the scanner
            // is free again.
            if (next is Scanner.State.StoppingClassicScan || next is Scanner.State.StoppingLowEnergyScan) {
                // Two updates in one step. For example, StopClassicScan in ClassicScanning while
                // an LE scan is pending publishes StoppingClassicScan, then LowEnergyScanning.
                stateStore.update { working() }
            }
        }
    }

    private fun reduce(current: Scanner.State, command: CommandScanner.Command): Scanner.State {
        // Returns before any flag is set, so a scan asked for while Stopped is not remembered.
        if (current is Scanner.State.Stopped) {
            return current
        }
        return when (command) {
            is CommandScanner.Command.TurnOn, is CommandScanner.Command.Resume,
            is CommandScanner.Command.PermissionChange ->
                if (current is Scanner.State.Disabled || current is Scanner.State.Denied) adapterState() else current
            is CommandScanner.Command.TurnOff, is CommandScanner.Command.Pause -> Scanner.State.Disabled
            is CommandScanner.Command.StartClassicScan -> {
                // The request is kept even while busy; StartClassicScan during Connecting stays
                // Connecting, and the matching Connected then gives ClassicScanning through
                // working().
                classicRequested = true
                if (current is Scanner.State.Working) Scanner.State.ClassicScanning else current
            }
            is CommandScanner.Command.StartLowEnergyScan -> {
                lowEnergyRequested = true
                if (current is Scanner.State.Working) Scanner.State.LowEnergyScanning else current
            }
            is CommandScanner.Command.StopClassicScan -> {
                classicRequested = false
                if (current is Scanner.State.ClassicScanning) Scanner.State.StoppingClassicScan(current) else current
            }
            is CommandScanner.Command.StopLowEnergyScan -> {
                // Clearing the flag also cancels a pending LE scan that has not started yet.
                lowEnergyRequested = false
                if (current is Scanner.State.LowEnergyScanning) Scanner.State.StoppingLowEnergyScan(current) else current
            }
            is CommandScanner.Command.Bond ->
                if (current is Scanner.State.Working) Scanner.State.Bonding(command.address, command.bonder, current) else current
            is CommandScanner.Command.Bonded ->
                if (current is Scanner.State.Bonding && current.address == command.address) working() else current
            is CommandScanner.Command.Connect ->
                if (current is Scanner.State.Working) Scanner.State.Connecting(command.address, current) else current
            is CommandScanner.Command.Connected ->
                if (current is Scanner.State.Connecting && current.address == command.address) working() else current
            is CommandScanner.Command.BondState -> current
        }
    }

    /** Working, or the scan that was asked for while the scanner was busy. */
    private fun working(): Scanner.State = when {
        // When both scans are pending, classic goes first; the LE scan follows once classic stops.
        classicRequested -> Scanner.State.ClassicScanning
        lowEnergyRequested -> Scanner.State.LowEnergyScanning
        else -> Scanner.State.Working
    }

    private fun adapterState(): Scanner.State {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Disabled when there is no adapter or it is off; otherwise working(), which may be a
        // pending scan.
        return if (adapter != null && adapter.isEnabled) working() else Scanner.State.Disabled
    }
}
