/*
 * Exposes device info, the clock and Bluetooth access through one interface, with DEFAULT pointing
 * at a single PlatformImpl. That instance forwards each getter to one PlatformDelegate created
 * along with it, so callers receive whatever the delegate returns.
 */
package app.platform;

public interface Platform {

    public static final PlatformImpl DEFAULT = PlatformImpl.INSTANCE;

    BluetoothGateway getBluetooth();

    Clock getClock();

    DeviceInfo getDeviceInfo();

    // Default singleton holder for the application-wide platform instance.
    public final class PlatformImpl implements Platform {
        public static final PlatformImpl INSTANCE = new PlatformImpl();

        private final PlatformDelegate delegate = new PlatformDelegate();

        private PlatformImpl() {
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            return delegate.getDeviceInfo();
        }

        @Override
        public Clock getClock() {
            return delegate.getClock();
        }

        @Override
        public BluetoothGateway getBluetooth() {
            return delegate.getBluetooth();
        }
    }
}
