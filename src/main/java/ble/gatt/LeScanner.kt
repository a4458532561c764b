/*
 * Implements the start and stop hooks of BaseBleScanner on the platform LE scan API through a
 * ScanController, keeping one ScanCallback for both. Callback results are posted to handler, so
 * addFound, addLost and addError run on the same scheduler as the scanner's other state changes.
 */
package ble.gatt

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import app.bluetooth.CommandScanner
import app.bluetooth.ScanFilter2
import app.bluetooth.scanner
import app.platform.Logger
import app.platform.Logger2
import app.platform.Platform
import app.scheduler.Scheduler
import java.io.IOException

class LeScanner : BaseBleScanner {

    private val scanner: ScanController
    private val callback: ScanCallback
    private val settings: ScanSettings

    constructor(
        adapter: CommandScanner,
        handler: Scheduler,
        scanner: ScanController = BluetoothScanner(),
        platform: Platform,
        settings: ScanSettings = ScanConfigs.createScanSettings(platform.deviceInfo)
    ) : super(adapter, handler, platform.clock) {
        this.scanner = scanner
        this.settings = settings

        // Built once because stopScan needs the same callback instance that startScan was given.
        this.callback = object : ScanCallback() {
            override fun onScanResult(i: Int, result: ScanResult?) {
                result ?: return
                when (i) {
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    ScanSettings.CALLBACK_TYPE_FIRST_MATCH -> {
                        handler.post { addFound(ScanResultData(result)) }
                    }
                    // Match-lost results without a device are dropped; found results are posted
                    // without that check.
                    ScanSettings.CALLBACK_TYPE_MATCH_LOST -> {
                        result.device ?: return
                        handler.post { addLost(ScanResultData(result)) }
                    }
                }
            }

            override fun onScanFailed(i: Int) {
                // Code 1 means the scan is already running
                if (i == 1) return
                handler.post { addError(IOException("Scan failed with code: $i")) }
            }
        }
    }

    override fun startLeScan(usage: ScanFilter2?): Boolean {
        // A non-null usage, meaning exactly one open handle, becomes a platform scan filter; null
        // scans unfiltered.
        val filters = if (usage != null) ScanConfigs.createScanFilter(usage) else null
        return if (this.scanner.startScan(filters, this.settings, this.callback)) {
            Logger.LogTags.scanner.info("LE scanner started")
            true
        } else {
            Logger.LogTags.scanner.error("Error starting LE scanner")
            false
        }
    }

    override fun stopLeScan() {
        this.scanner.stopScan(this.callback)
        Logger.LogTags.scanner.info("LE scanner stopped")
    }
}
