/*
 * Builds the device info, clock and Bluetooth gateway once per delegate and hands out the same
 * instances on every call. BuildInfo feeds DeviceDescriptor from android.os.Build, reading the
 * field again on each getter call.
 */
package app.platform;

import android.os.Build;

import kotlin.jvm.functions.Function0;

/**
 * What Platform.DEFAULT hands out: the device as android.os.Build describes it, the system clocks
 * and the default Bluetooth adapter.
 */
final class PlatformDelegate {

    private final DeviceInfo deviceInfo = new DeviceDescriptor(new BuildInfo());
    private final Clock clock = new SystemClock2();
    private final BluetoothGateway bluetooth = new DefaultBluetoothGateway();

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    Clock getClock() {
        return clock;
    }

    BluetoothGateway getBluetooth() {
        return bluetooth;
    }

    private static final class BuildInfo implements ClientInfo2 {
        @Override
        public int getApiLevel() {
            return Build.VERSION.SDK_INT;
        }

        @Override
        public String getBrand() {
            return Build.BRAND;
        }

        @Override
        public String getHardwareName() {
            return Build.HARDWARE;
        }

        @Override
        public String getManufacturer() {
            return Build.MANUFACTURER;
        }

        @Override
        public String getModel() {
            return Build.MODEL;
        }

        @Override
        @SuppressWarnings("deprecation")
        public Function0<String> getSerialProvider() {
            // The serial comes back as a supplier, so Build.SERIAL is read only when the value is
            // asked for. The field is deprecated, hence the suppression.
            return () -> Build.SERIAL;
        }

        @Override
        public String getVersion() {
            // RELEASE is the user-visible version text, such as "9", not the numeric level that
            // getApiLevel returns.
            return Build.VERSION.RELEASE;
        }
    }
}
