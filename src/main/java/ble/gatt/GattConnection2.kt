/*
 * Manages one BluetoothGatt link: GATT callbacks drive it from connection to service discovery,
 * and the discovered services are wrapped by serviceFactory and published to callers blocked in
 * getServices. The lock guards services and open, and condition wakes those callers. Reads, writes
 * and notification changes are queued on operationQueue. Each queued lambda returns false after it
 * sends a request, and the matching callback later calls reset(); it returns true when there is no
 * gatt, so nothing is left pending. closeResources, disconnect and shutdown are the teardown
 * paths, and all three unlock resourceHolder.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import app.bluetooth.ConnectionLock
import app.bluetooth.Dispatcher.Service as Peripheral
import app.bluetooth.RefCounter
import app.core.toHexString
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class GattConnection2(
    address: String,
    private val operationQueue: TaskRunner,
    private val resourceHolder: ConnectionLock,
    private val serviceFactory: PeripheralFactory
) : GattConnection, GattEventListener {

    private val logger = GattUtils.getGattLogger()
        .withTag(address)

    /**
     * Stored only once discovery has been requested and cleared on any teardown; queued operations
     * treat null as nothing to do.
     */
    private var gatt: BluetoothGatt? = null
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    /**
     * Null means not yet discovered or already torn down; together with open it decides whether
     * getServices waits or throws.
     */
    private var services: List<GattPeripheral>? = null
    private var open = true
    /**
     * Incremented by close() and decremented by connect(); reaching zero calls shutdown().
     */
    private val users = AtomicInteger(0)
    private val refCounter = RefCounter()
    /**
     * Handed to every peripheral that serviceFactory creates.
     */
    private val shutdownHandler = DefaultCharacteristicFactory(this, refCounter)

    /**
     * Runs when the link fails or drops. Services are swapped out and waiters signalled under the
     * lock, so a blocked getServices wakes, sees null and throws. The peripherals and the queue
     * are closed after the lock is released.
     */
    private fun closeResources(gatt: BluetoothGatt?) {
        this.gatt = null
        resourceHolder.unlock()
        gatt?.close()
        var peripherals: List<GattPeripheral>? = null
        lock.withLock {
            peripherals = services
            services = null
            condition.signalAll()
            open = false
        }
        peripherals?.forEach { peripheral -> peripheral.close() }
        operationQueue.shutdown()
    }

    /**
     * Discovery is requested before gatt is stored, and resourceHolder is released once it has
     * started.
     */
    private fun discoverServices(gatt: BluetoothGatt?) {
        gatt?.discoverServices()
        this.gatt = gatt
        resourceHolder.unlock()
    }

    /**
     * Waits for at most one signal. Example: if discovery fails, open becomes false and services
     * stays null, so the waiter wakes with null and gets IOException. Interruption during await
     * propagates.
     */
    @Throws(IOException::class, InterruptedException::class)
    override fun getServices(): List<Peripheral> =
        lock.withLock {
            @Suppress("IfThenToElvis")
            (if (services == null && open) {
                condition.await()
                services
            } else {
                services
            }) ?: throw IOException("Connection closed")
        }

    /**
     * Only CONNECTED and DISCONNECTED are acted on. A CONNECTED state with a failing status is
     * torn down the same way as a disconnect.
     */
    override fun onConnectionState(gatt: BluetoothGatt?, status: Int, newState: Int) {
        logger.debug("Connection state changed: ${GattUtils.stateToString(newState)}. Status: $status")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED ->
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    discoverServices(gatt)
                } else {
                    closeResources(gatt)
                }
            BluetoothProfile.STATE_DISCONNECTED -> closeResources(gatt)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        logger.debug("Services discovery finished. Status: $status")

        // A successful status may still come with no services, so both are checked
        val gattPeripheral = if (status == BluetoothGatt.GATT_SUCCESS &&
            gatt != null && !gatt.services.isNullOrEmpty()
        ) {
            // Each BluetoothGattService becomes one peripheral sharing shutdownHandler.
            gatt.services
                ?.asSequence()
                ?.map { service -> serviceFactory.createPeripheral(service, shutdownHandler) }
                ?.toList()
        } else {
            // On failure only a disconnect is requested; the later STATE_DISCONNECTED callback
            // runs closeResources.
            gatt?.disconnect()
            this.gatt = null
            null
        }

        lock.withLock {
            // Only the first discovery result touches open and users. A failure marks the
            // connection closed. A success calls close() (users +1) and schedules connect() 5000
            // ms later (users -1). Example: users 0 goes to 1, then back to 0 after 5 s, which
            // calls shutdown().
            if (services == null) {
                if (gattPeripheral == null) {
                    open = false
                } else {
                    close()
                    operationQueue.schedule(5000) {
                        connect()
                    }
                }
            }
            // Always overwrites services and wakes waiters, including on repeated callbacks.
            services = gattPeripheral
            condition.signalAll()
        }
    }

    /**
     * Results are routed by service UUID; a non-success status reaches the peripheral as a
     * GattException carrying that status.
     */
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        status: Int,
        service: BluetoothGattService?,
        characteristicUuid: UUID?,
        value: ByteArray?
    ) {
        logger.debug("onCharacteristicRead() $characteristicUuid called")
        if (service != null && characteristicUuid != null && value != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.debug("Device <- Peripheral 0x${toHexString(value)} [$characteristicUuid]")
            } else {
                logger.debug("Characteristic read failed 0x${status.toString(16)} [$characteristicUuid]")
            }
            services?.find { peripheral -> peripheral.uuid == service.uuid }?.let { peripheral ->
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    peripheral.onData(characteristicUuid, value)
                } else {
                    peripheral.onFailure(
                        characteristicUuid,
                        GattException(status, "Can't read the characteristic value. Error code: $status")
                    )
                }
            }
        }
        // Runs even when arguments are null or no peripheral matches, so the queue is never left
        // waiting on this read.
        operationQueue.reset()
    }

    override fun onCharacteristicWrite(
        status: Int,
        service: BluetoothGattService?,
        characteristicUuid: UUID?,
        value: ByteArray?
    ) {
        logger.debug("onCharacteristicWrite() called $characteristicUuid")
        if (service != null && characteristicUuid != null && value != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.debug("Device -> Peripheral 0x${toHexString(value)} [$characteristicUuid]")
            }
            services?.find { peripheral ->
                peripheral.uuid == service.uuid
            }?.let { peripheral ->
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A successful write is reported to the peripheral through
                    // onConnectionChanged.
                    peripheral.onConnectionChanged(characteristicUuid)
                } else {
                    peripheral.onFailure(
                        characteristicUuid,
                        GattException(status, "Can't write the characteristic value. Error code: $status")
                    )
                }
            }
        }
        // Frees the queue for the next operation whatever the outcome.
        operationQueue.reset()
    }

    /**
     * Unsolicited notifications are not queued requests, so there is no reset here.
     */
    override fun onCharacteristicChanged(
        service: BluetoothGattService?,
        characteristicUuid: UUID?,
        value: ByteArray?
    ) {
        if (service != null && characteristicUuid != null && value != null) {
            logger.debug("Device <- Peripheral 0x${toHexString(value)} [$characteristicUuid]")
            services?.find { peripheral -> peripheral.uuid == service.uuid }
                ?.onData(characteristicUuid, value)
        }
    }

    /**
     * Releases one use taken by close(); the last release shuts the connection down.
     */
    override fun connect() {
        val count = users.decrementAndGet()
        when {
            count < 0 -> {
                // A negative count means connect() was called more times than close().
                throw AssertionError("Users count is less then 0. It is definitely a bug")
            }
            count == 0 -> {
                shutdown()
            }
        }
    }

    /**
     * Completes the descriptor write sent by setCharacteristicNotification. On failure there is no
     * reset, and teardown comes through the disconnect callback.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        logger.debug("onDescriptorWrite() characteristic: ${descriptor?.characteristic?.uuid}. Status: $status")
        if (status == BluetoothGatt.GATT_SUCCESS) {
            operationQueue.reset()
        } else {
            logger.debug("onDescriptorWrite()  descriptor: ${descriptor?.characteristic?.uuid} status: $status")
            gatt?.disconnect()
            this.gatt = null
        }
    }

    override fun disconnect() {
        var peripherals: List<GattPeripheral>? = null
        var hardware: BluetoothGatt? = null
        // gatt and services are taken and cleared under the lock, so later callbacks and
        // getServices see them as gone.
        lock.withLock {
            hardware = gatt
            gatt = null
            peripherals = services
            services = null
            condition.signalAll()
            open = false
        }
        hardware?.disconnect()
        hardware?.close()
        peripherals?.forEach { peripheral -> peripheral.close() }
        operationQueue.shutdown()
        resourceHolder.unlock()
    }

    /**
     * The disconnect is queued behind any pending operations and returns true so the queue moves
     * on. open becomes false at once, before that queued disconnect runs.
     */
    override fun shutdown() {
        operationQueue.awaitCondition {
            gatt?.disconnect()
            gatt = null
            true
        }
        resourceHolder.unlock()
        lock.withLock { open = false }
    }

    override fun isConnected(): Boolean =
        lock.withLock { open }

    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic) {
        operationQueue.awaitCondition {
            val hardware = gatt
            if (hardware != null) {
                // If the request cannot start, the link is dropped. The task still returns false,
                // so the queue waits until teardown.
                if (!hardware.readCharacteristic(characteristic)) {
                    logger.warn("Data request for ${characteristic.uuid} unexpectedly failed")
                    hardware.disconnect()
                }
                false
            } else {
                true
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean) {
        operationQueue.awaitCondition {
            val hardware = gatt
            if (hardware != null) {
                if (hardware.setCharacteristicNotification(characteristic, enable)) {
                    val value = if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    // Notifications are enabled locally first, then the client config descriptor
                    // is written; onDescriptorWrite resets the queue.
                    characteristic
                        .descriptors
                        .find { descriptor -> descriptor.uuid == GattUtils.clientConfigUuid }
                        ?.also { descriptor ->
                            descriptor.value = value
                            if (!hardware.writeDescriptor(descriptor)) {
                                logger.warn("Updating notification descriptor for ${characteristic.uuid} failed")
                                hardware.disconnect()
                            }
                        } ?: return@awaitCondition true
                } else {
                    logger.warn("Can't ${if (enable) "enable" else "disable"} notifications for ${characteristic.uuid}")
                    hardware.disconnect()
                }
                false
            } else {
                true
            }
        }
    }

    /**
     * Takes one use; it must be matched by a later connect().
     */
    override fun close() {
        users.incrementAndGet()
    }

    @Suppress("DEPRECATION")
    override fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        writeType: Int
    ) {
        operationQueue.awaitCondition {
            val hardware = gatt
            if (hardware != null) {
                // Value and write type are set on the characteristic object itself before the
                // request is sent; the outcome arrives in onCharacteristicWrite.
                characteristic.value = data
                characteristic.writeType = writeType
                if (!hardware.writeCharacteristic(characteristic)) {
                    logger.warn("Write data unexpectedly failed for ${characteristic.uuid}")
                    hardware.disconnect()
                }
                false
            } else {
                true
            }
        }
    }
}
