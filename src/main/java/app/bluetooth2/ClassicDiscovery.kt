package app.bluetooth2

import android.bluetooth.BluetoothAdapter

/**
 * Starts and stops the adapter's classic discovery for ClassicScanner (found devices come back
 * through the ACTION_FOUND broadcast that BluetoothScanner receives).
 */
internal class ClassicDiscovery {
    /** False when there is no adapter, it is off, or discovery could not start. */
    fun start(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return adapter.isEnabled && adapter.startDiscovery()
    }

    fun stop() {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (adapter.isEnabled) {
            adapter.cancelDiscovery()
        }
    }
}
