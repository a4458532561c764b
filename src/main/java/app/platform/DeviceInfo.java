package app.platform;

/**
 * The device the SDK runs on, as request builders and version checks read it. DeviceDescriptor is
 * the implementation.
 */
public interface DeviceInfo {

    String getApiLevelText();

    String getHardwareName();

    String getManufacturer();

    String getManufacturerAndBrand();

    String getModel();

    String getModelAndVersion();

    String getLocale();

    String getSerial();

    boolean isAtLeast(ApiLevel level);

    static DeviceInfo current() {
        return Platform.DEFAULT.getDeviceInfo();
    }
}
