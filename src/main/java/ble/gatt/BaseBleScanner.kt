/*
 * Turns adapter state changes and LE scan callbacks into a shared, lock-guarded buffer of found,
 * lost and error entries that any number of handles read on their own. startScan returns a
 * ScanResultIterator at once and posts addUsage, which asks the adapter to start scanning. When
 * the adapter reports LowEnergyScanning, tryStartScan calls the subclass's startLeScan, passing a
 * filter only if exactly one usage is registered. Closing a handle posts removeUsage, and once no
 * usages remain the scan stops after an 800 ms grace period. reset clears the buffer and stamps a
 * new lastScanTime, which ends every poll begun under the old value.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import app.bluetooth.CommandScanner
import app.bluetooth.ScanEvent
import app.bluetooth.ScanEventType
import app.bluetooth.ScanFilter2
import app.bluetooth.ScanHandle
import app.bluetooth.ScanSource
import app.bluetooth.DiscoveredDevice
import app.bluetooth.Scanner
import app.bluetooth.scanner
import app.platform.Logger
import app.platform.Clock
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.StateListener
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock

abstract class BaseBleScanner(
    private val adapter: CommandScanner,
    private val handler: Scheduler,
    private val clock: Clock
) : ScanSource {

    /**
     * Scan phase: 0 idle, 2 scanning, 1 still scanning but due to stop. tryStartScan, addUsage and
     * removeUsage each branch on it.
     */
    private var state = 0
    /**
     * True when the running scan was started with the filter of a single usage, so addUsage must
     * restart it unfiltered before a second usage can see its results.
     */
    private var startRequested = false
    /**
     * Pollers read this without the lock, so it is volatile; while it is set, every poll returns
     * null at once.
     */
    @Volatile
    private var bluetoothDisabled = false
    /**
     * lock guards scanResults, iterators and each iterator's closed flag and index; condition
     * wakes waiting pollers.
     */
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    /**
     * Holds at most one found or lost entry per address, because addFound and addLost drop older
     * ones; after addError it holds a single error entry.
     */
    private val scanResults = mutableListOf<BleScanEvent>()
    private val usages = mutableListOf<ScanFilter2>()
    private val iterators = mutableListOf<ScanResultIterator>()
    /**
     * Generation stamp read from the clock at construction and at each reset. Handles capture it
     * when created and stop polling once it changes.
     */
    @Volatile
    private var lastScanTime = clock.elapsedRealtimeNanos().toInt()

    init {
        // The listener runs on handler, the same scheduler that runs the posted addUsage and
        // removeUsage calls, so state, usages and startRequested are changed from that one
        // scheduler in these calls.
        adapter.state.addListener(object : StateListener<Scanner.State?> {
            override fun onChanged(o: Scanner.State?) {
                val scannerState = o
                when {
                    scannerState is Scanner.State.Working -> onBluetoothEnabled()
                    scannerState is Scanner.State.LowEnergyScanning -> tryStartScan()
                    // StoppingLowEnergyScan and Disabled both drop all usages and reset, but only
                    // once state has reached 2.
                    scannerState is Scanner.State.StoppingLowEnergyScan -> onUsagesReleased()
                    scannerState is Scanner.State.Disabled -> onBluetoothDisabled()
                }
            }
        }, handler)
    }

    private fun onBluetoothDisabled() {
        bluetoothDisabled = true
        onUsagesReleased()
    }

    private fun tryStartScan() {
        if (state == 2) return
        // A pending stop from removeUsage is cancelled by returning to 2; the scan never stopped,
        // so nothing is restarted.
        if (state == 1) {
            state = 2
            return
        }
        // With one usage the platform does the filtering; with zero or several the scan is
        // unfiltered and each handle filters with matches.
        val usage = if (usages.size == 1) usages.first() else null
        if (startLeScan(usage)) {
            state = 2
            startRequested = usage != null
        } else {
            Logger.LogTags.scanner.error("Failed to start low energy scanning")
            // reset also sends StopLowEnergyScan, so the adapter leaves its scanning state after a
            // failed start.
            reset()
        }
    }

    /**
     * Stops the LE scan only if one may be running, then invalidates every open handle: the new
     * lastScanTime no longer equals their generation, and signalAll wakes blocked pollers so they
     * see this and return null.
     */
    private fun reset() {
        if (state != 0) {
            stopLeScan()
        }
        state = 0
        lastScanTime = clock.elapsedRealtimeNanos().toInt()
        lock.lock()
        try {
            scanResults.clear()
            condition.signalAll()
        } finally {
            lock.unlock()
        }
        adapter.sendCommand(CommandScanner.Command.StopLowEnergyScan)
    }

    private fun onUsagesReleased() {
        if (state < 2) return
        state = 1
        // With usages cleared, a later close of a still-open handle finds nothing to remove and
        // leaves state untouched.
        usages.clear()
        reset()
    }

    private fun onBluetoothEnabled() {
        bluetoothDisabled = false
    }

    abstract fun startLeScan(usage: ScanFilter2?): Boolean
    abstract fun stopLeScan()

    override fun startScan(t: ScanFilter2): ScanHandle {
        // The handle registers itself and captures the current generation right away, while the
        // usage is added later on handler.
        val handle = ScanResultIterator(t, lastScanTime)
        handler.post { addUsage(t) }
        return handle
    }

    override fun onDeviceFound(device: BluetoothDevice, s: Short) {
        throw AssertionError("Should never be called")
    }

    override fun onScanStopped() {
        throw AssertionError("Should never be called")
    }

    fun addUsage(usage: ScanFilter2) {
        usages.add(usage)
        // A filtered scan, or one waiting to stop, is restarted unfiltered so the new usage also
        // gets results. State 1 stays until the delayed stop task sees usages again and sets 2.
        if ((state == 2 && startRequested) || state == 1) {
            stopLeScan()
            if (startLeScan(null)) {
                startRequested = false
            } else {
                state = 0
                reset()
            }
        } else {
            // Idle, or an unfiltered scan already running: the adapter is asked to start, and the
            // listener calls tryStartScan when it reports LowEnergyScanning.
            adapter.sendCommand(CommandScanner.Command.StartLowEnergyScan)
        }
    }

    /**
     * Replaces any earlier entry for the same address with a fresh DeviceFound entry stamped in
     * elapsed-realtime milliseconds, then wakes pollers.
     */
    fun addFound(result: DiscoveredDevice): Boolean {
        lock.lock()
        try {
            removeDeviceEvents(result.address)
            val bleEvent = BleScanEvent(timestamp=SystemClock.elapsedRealtime(), event=ScanEvent(ScanEventType.DeviceFound, result), exception=null)
            scanResults.add(bleEvent)
            condition.signalAll()
        } finally {
            lock.unlock()
        }
        return true
    }

    fun addLost(result: DiscoveredDevice): Boolean {
        lock.lock()
        try {
            removeDeviceEvents(result.address)
            val bleEvent = BleScanEvent(timestamp=SystemClock.elapsedRealtime(), event=ScanEvent(ScanEventType.DeviceLost, result), exception=null)
            scanResults.add(bleEvent)
            condition.signalAll()
        } finally {
            lock.unlock()
        }
        return true
    }

    /**
     * Caller must hold lock. Each iterator's index is shifted once per matching entry below it,
     * walking from the end. Example: buffer [A, B, A] with an iterator at 3; i=2 gives 2, i=0
     * gives 1, and after removal the buffer is [B] with the iterator at its end.
     */
    private fun removeDeviceEvents(deviceId: String?) {
        for (i in scanResults.indices.reversed()) {
            if (scanResults[i].event?.item?.address == deviceId) {
                iterators.forEach { it.onEntryRemoved(i) }
            }
        }
        scanResults.retainAll { ev ->
            ev.event?.item?.address != deviceId
        }
    }

    /**
     * Discards every buffered result and leaves one error entry, and any poller that reaches it
     * throws IOException. An index at or past the new size is repositioned by pollResult.
     */
    fun addError(exception: Exception): Boolean {
        lock.lock()
        try {
            scanResults.clear()
            val bleEvent = BleScanEvent(timestamp=SystemClock.elapsedRealtime(), event=null, exception=exception)
            scanResults.add(bleEvent)
            condition.signalAll()
        } finally {
            lock.unlock()
        }
        return true
    }

    fun removeUsage(usage: ScanFilter2) {
        usages.remove(usage)
        if (usages.isEmpty()) {
            if (state == 2) {
                state = 1
                // Removing the last usage does not stop the scan at once: state 1 marks a pending
                // stop. After 800 ms the scan is reset only if there are still no usages and state
                // is still 1; a usage added in the meantime sets it back to 2.
                handler.postDelayed("ble-scanner-stop", 800, TimeUnit.MILLISECONDS) {
                    if (usages.isEmpty()) {
                        if (state == 1) {
                            reset()
                        }
                    } else {
                        state = 2
                    }
                }
            }
        }
    }

    /**
     * One reader's cursor into scanResults, with its own filter and the generation current when it
     * was made. It registers in iterators so removeDeviceEvents can shift its index.
     */
    inner class ScanResultIterator(
        private val usage: ScanFilter2,
        private val generation: Int
    ) : ScanHandle {
        private var closed = false
        /**
         * These start values force the first poll to reposition. The backward walk ends at index
         * 0, since every timestamp exceeds Long.MIN_VALUE, so a new handle reads the whole buffer.
         */
        private var index = Int.MAX_VALUE
        private var lastTimestamp: Long = Long.MIN_VALUE
        private var lastName: String? = null

        init {
            lock.lock()
            try {
                iterators.add(this)
            } finally {
                lock.unlock()
            }
        }

        /**
         * Called with lock held; keeps index on the same next entry when an earlier entry is
         * removed.
         */
        fun onEntryRemoved(position: Int) {
            if (index > position) index--
        }

        private fun pollResult(timeoutNanos: Long): ScanEvent? {
            // Checked before taking the lock, so a disabled adapter returns null without waiting.
            if (bluetoothDisabled) {
                Logger.LogTags.scanner.info("Bluetooth disabled, ignoring scan attempt")
                return null
            }
            var currentTimeout = timeoutNanos
            lock.lock()
            try {
                // Loops until the handle is closed or reset changes the generation, then returns
                // null.
                while (!closed && lastScanTime == generation) {
                    if (scanResults.isNotEmpty()) {
                        if (index >= scanResults.size) {
                            index = scanResults.lastIndex
                            // After the buffer shrinks, steps back to the newest entry not later
                            // than the last one returned; the check below skips that entry itself.
                            while (index > 0 && scanResults[index].timestamp > lastTimestamp) {
                                index--
                            }
                        }
                        while (index < scanResults.size) {
                            val bleEvent = scanResults[index++]
                            if (bleEvent.exception != null) {
                                throw IOException("Scan attempt failed", bleEvent.exception)
                            }
                            bleEvent.event?.let { scanEvent ->
                                val item = scanEvent.item
                                // Returns an entry only if it matches this handle's filter and
                                // differs from the last returned entry in timestamp or address.
                                if (item != null && usage.matches(item) &&
                                    (lastTimestamp != bleEvent.timestamp || lastName != item.address)
                                ) {
                                    lastTimestamp = bleEvent.timestamp
                                    lastName = item.address
                                    return scanEvent
                                }
                            }
                        }
                    }
                    when {
                        // A timeout of 0, from next() or poll(0, unit), waits without limit.
                        // Otherwise awaitNanos returns the time left, and once that is negative
                        // the next pass throws TimeoutException.
                        timeoutNanos == 0L -> condition.await()
                        currentTimeout < 0 -> throw TimeoutException()
                        else -> currentTimeout = condition.awaitNanos(currentTimeout)
                    }
                }
            } finally {
                lock.unlock()
            }
            return null
        }

        /**
         * Repeated calls do nothing. signalAll wakes this handle's own blocked pollers so they
         * return null, and the usage is removed later on handler.
         */
        override fun close() {
            lock.lock()
            try {
                if (closed) return
                closed = true
                iterators.remove(this)
                condition.signalAll()
            } finally {
                lock.unlock()
            }
            handler.post { removeUsage(usage) }
        }

        override fun poll(timeout: Long, timeUnit: TimeUnit): ScanEvent? {
            return pollResult(timeUnit.toNanos(timeout))
        }

        override fun next(): ScanEvent? {
            return pollResult(0L)
        }
    }
}
