/*
 * Connects classic Bluetooth discovery to scan handles. startScan counts subscribers and, for the
 * first one, sends StartClassicScan to the command store; a listener on the store's state, run on
 * the executor, then starts, stops, pauses or resumes the discovery. Found devices and failures
 * are added to one results list under the lock, and the condition wakes waiting readers. Each
 * ScanResultIterator reads that list from its own position until it is closed or scanVersion
 * changes, and closing the last handle stops discovery.
 */
package app.bluetooth2

import android.bluetooth.BluetoothDevice
import app.bluetooth.CommandScanner
import app.bluetooth.ScanEvent
import app.bluetooth.ScanEventType
import app.bluetooth.ScanFilter2
import app.bluetooth.ScanHandle
import app.bluetooth.ScanResult2
import app.bluetooth.ScanSource
import app.bluetooth.scanner
import app.platform.Logger
import app.bluetooth.Scanner
import app.platform.Clock
import app.platform.Logger2
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.StateListener
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

internal class ClassicScanner(
    private val stateStore: CommandScanner,
    private val executor: Scheduler,
    private val scanner: ClassicDiscovery = ClassicDiscovery(),
    private val settings: Clock = Platform.DEFAULT.clock
) : ScanSource {

    /**
     * Handle returned by startScan. generation is the scanVersion read at creation, and the handle
     * yields events only while scanVersion still equals it.
     */
    inner class ScanResultIterator(private val generation: Int) : ScanHandle {

        /**
         * Index of the next unread entry in the shared results list. Each iterator keeps its own
         * index, so every reader sees every entry.
         */
        private var position = 0
        private var closed = false

        /**
         * timeNanos of 0 means wait with no limit. For example, poll(500, MILLISECONDS) waits at
         * most 500_000_000 ns in total, and once awaitNanos reports a remainder below zero, the
         * loop throws TimeoutException.
         */
        private fun awaitNext(timeNanos: Long): ScanEvent? {
            if (paused) {
                Logger.LogTags.scanner.log("Bluetooth disabled, ignoring scan attempt")
                return null
            }
            lock.lock()
            try {
                var remaining = timeNanos
                // close and stopScanning both signal the condition, so a blocked reader wakes,
                // rechecks this test and returns null.
                while (!closed && scanVersion == generation) {
                    if (position < results.size) {
                        val entry = results[position++]
                        if (entry.exception == null) {
                            return entry.event
                        }
                        // The failure entry is consumed and then rethrown, so this reader moves
                        // past it.
                        throw IOException("Scan attempt failed", entry.exception)
                    }
                    if (timeNanos == 0L) {
                        changed.await()
                    } else if (remaining >= 0L) {
                        remaining = changed.awaitNanos(remaining)
                    } else {
                        throw TimeoutException()
                    }
                }
                return null
            } finally {
                lock.unlock()
            }
        }

        /**
         * Only the first call has any effect. It wakes a blocked reader and then calls releaseScan
         * outside the lock, once per handle, which balances the increment in startScan.
         */
        override fun close() {
            lock.lock()
            try {
                if (!closed) {
                    closed = true
                    changed.signalAll()
                } else {
                    return
                }
            } finally {
                lock.unlock()
            }
            releaseScan()
        }

        override fun poll(timeMs: Long, timeUnit: TimeUnit): ScanEvent? = awaitNext(timeUnit.toNanos(timeMs))

        override fun next(): ScanEvent? = awaitNext(0L)
    }

    /**
     * Number of open handles. Going from 0 to 1 sends the start command, and going from 1 to 0
     * stops discovery.
     */
    private val subscriberCount = AtomicInteger()
    private val lock = ReentrantLock()
    private val changed: Condition = lock.newCondition()
    private val results = ArrayList<ClassicScanEvent>()

    /**
     * Generation stamp taken from elapsed realtime cut to Int. stopScanning sets a new value,
     * which ends every existing iterator.
     */
    @Volatile
    private var scanVersion = settings.elapsedRealtimeNanos().toInt()

    /**
     * startScanning sets 2 while discovery runs. releaseScan and stopScanning set 1, onScanStopped
     * sets 0, and startScanning acts on any value other than 2.
     */
    @Volatile
    private var state = 0

    /**
     * Set on Disabled and cleared on Working. While it is set, awaitNext returns null without
     * taking the lock.
     */
    @Volatile
    private var paused = false

    init {
        stateStore.state.addListener(object : StateListener<Scanner.State?> {
            override fun onChanged(value: Scanner.State?) {
                val s = value
                when {
                    s is Scanner.State.Working -> this@ClassicScanner.resumeScanning()
                    s is Scanner.State.ClassicScanning -> this@ClassicScanner.startScanning()
                    s is Scanner.State.StoppingClassicScan -> this@ClassicScanner.stopScanning()
                    s is Scanner.State.Disabled -> this@ClassicScanner.pauseScanning()
                }
            }
        }, executor)
    }

    private fun pauseScanning() {
        paused = true
        stopScanning()
    }

    private fun resumeScanning() {
        paused = false
    }

    /**
     * Only the call that brings the count to zero clears the results and stops the discovery, and
     * it does so after releasing the lock.
     */
    private fun releaseScan() {
        if (subscriberCount.decrementAndGet() == 0) {
            lock.lock()
            try {
                state = 1
                results.clear()
            } finally {
                lock.unlock()
            }
            scanner.stop()
        }
    }

    /**
     * The unlocked read skips the usual case, and the locked recheck makes sure only one caller
     * claims state 2. If start fails, StopClassicScan is posted to the executor instead of being
     * sent from inside this listener callback.
     */
    private fun startScanning() {
        if (state != 2) {
            lock.lock()
            try {
                if (state == 2) return
                state = 2
            } finally {
                lock.unlock()
            }
            if (scanner.start()) {
                Logger.LogTags.scanner.log("Classic bluetooth scanner started")
            } else {
                executor.post { stateStore.sendCommand(CommandScanner.Command.StopClassicScan) }
                Logger.LogTags.scanner.log("Can't start classic bluetooth scanner")
            }
        }
    }

    /**
     * Does nothing unless discovery is running. Otherwise it sets a new generation, drops the
     * buffered events and wakes readers so that their loops end.
     */
    private fun stopScanning() {
        if (state < 2) return
        lock.lock()
        try {
            if (state < 2) return
            scanVersion = settings.elapsedRealtimeNanos().toInt()
            results.clear()
            changed.signalAll()
            state = 1
        } finally {
            lock.unlock()
        }
        scanner.stop()
    }

    /**
     * A dual-mode device whose address is already in results is skipped. The return inside forEach
     * leaves the whole method, and finally still unlocks. Other device types are appended every
     * time they are reported.
     */
    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {
        lock.lock()
        try {
            if (device.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                results.forEach { r ->
                    if (r.event?.item?.address == device.address) return
                }
            }
            results.add(ClassicScanEvent(event = ScanEvent(ScanEventType.DeviceFound, ScanResult2(device, rssi))))
            changed.signalAll()
        } finally {
            lock.unlock()
        }
    }

    /**
     * The first subscriber triggers StartClassicScan. Later subscribers share the running
     * discovery and the same results list.
     */
    override fun startScan(filter: ScanFilter2): ScanHandle {
        val currentScanVersion = scanVersion
        val iterator = ScanResultIterator(currentScanVersion)
        if (subscriberCount.incrementAndGet() == 1) {
            stateStore.sendCommand(CommandScanner.Command.StartClassicScan)
        }
        return iterator
    }

    /**
     * While handles are open, this tries a restart; on success, state and results stay as they
     * are. If the restart fails, it appends a failure entry, so every reader throws IOException
     * when it reaches that entry, and then, as with no handles, it sends StopClassicScan and sets
     * state to 0.
     */
    override fun onScanStopped() {
        Logger.LogTags.scanner.log("Classic bluetooth scanner stopped by system")
        if (subscriberCount.get() != 0) {
            if (scanner.start()) {
                Logger.LogTags.scanner.log("Classic bluetooth scanner successfully restarted")
                return
            }
            lock.lock()
            try {
                // Hand the restart failure to waiting iterators
                results.add(ClassicScanEvent(exception = IOException("Can't restart scanning")))
                changed.signalAll()
            } finally {
                lock.unlock()
            }
        }
        stateStore.sendCommand(CommandScanner.Command.StopClassicScan)
        state = 0
        Logger.LogTags.scanner.log("Classic bluetooth scanner stopped")
    }
}
