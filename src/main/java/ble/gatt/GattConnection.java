/*
 * Declares the operations of a GATT client connection and supplies the factory that builds one.
 * The factory gives each connection its own worker HandlerThread. It wires a GattCallback so
 * platform events are posted to that thread and delivered to the new connection object, and then
 * asks the device to open the GATT link.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

import app.bluetooth.ConnectionLock;
import app.bluetooth.Dispatcher;
import kotlin.jvm.functions.Function4;
import app.scheduler.ThreadFactory;

public interface GattConnection {
    public static final ConnectFactory FACTORY = ConnectFactory.INSTANCE;

    void close();

    void connect();

    void disconnect();

    /**
     * Declared to throw InterruptedException, so callers must expect this call to block.
     */
    List<Dispatcher.Service> getServices() throws IOException, InterruptedException;

    boolean isConnected();

    void readCharacteristic(BluetoothGattCharacteristic characteristic);

    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    void shutdown();

    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType);

    // Hands back a usage taken with close(); connect() is the call that lowers the count.
    default void releaseUsage() {
        connect();
    }

    public static final class ConnectFactory implements Function4<String, Context, BluetoothDevice, ConnectionLock, GattConnection> {
        public static final ConnectFactory INSTANCE = new ConnectFactory();

        private ConnectFactory() {
        }

        @Override // kotlin.jvm.functions.Function4
        public GattConnection invoke(String name, Context context, BluetoothDevice device, ConnectionLock connectionLock) {
            HandlerThread thread = null;
            try {
                // The thread name is the caller's name plus a fixed suffix, for example "scale"
                // gives "scale-gatt-worker".
                thread = ThreadFactory.factory.newHandlerThread(name + "-gatt-worker");
                // The thread must be started first, because HandlerThread.getLooper returns null
                // for a thread that is not alive.
                thread.start();
                Looper looper = thread.getLooper();
                Handler handler = new Handler(looper);
                GattConnection2 connection = new GattConnection2(device.getAddress(), new SerialTaskQueue(handler), connectionLock, new DefaultPeripheralFactory());
                // autoConnect is false, which requests a direct connection attempt; a null
                // BluetoothGatt means the request could not be made at all.
                if (device.connectGatt(context, false, new GattCallback(handler, connection)) == null) {
                    throw new IOException("Can't open GATT connection");
                }
                return connection;
            } catch (Throwable thrown) {
                // On any failure the worker thread is stopped, so it does not outlive a connection
                // that is never returned.
                if (thread != null) {
                    thread.quit();
                }
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
