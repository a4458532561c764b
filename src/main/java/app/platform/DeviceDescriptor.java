package app.platform;

import java.util.Collection;

/**
 * Adapts ClientInfo2 to DeviceInfo. A text field that is null, or for which ih.m_2.x is true, is
 * returned as null.
 */
public final class DeviceDescriptor implements DeviceInfo {
    private final ClientInfo2 info;

    public DeviceDescriptor(ClientInfo2 clientInfo2) {
        this.info = clientInfo2;
    }

    public final int getApiLevel() {
        return this.info.getApiLevel();
    }

    @Override
    public String getApiLevelText() {
        // For example, API level 33 gives "33".
        return String.valueOf(getApiLevel());
    }

    public String getBrand() {
        String brand = this.info.getBrand();
        if (brand == null || ih.m_2.x(brand)) {
            return null;
        }
        return brand;
    }

    @Override
    public String getHardwareName() {
        String hardwareName = this.info.getHardwareName();
        if (hardwareName == null || ih.m_2.x(hardwareName)) {
            return null;
        }
        return hardwareName;
    }

    @Override
    public String getManufacturer() {
        String manufacturer = this.info.getManufacturer();
        if (manufacturer == null || ih.m_2.x(manufacturer)) {
            return null;
        }
        return manufacturer;
    }

    @Override
    public String getManufacturerAndBrand() {
        // An empty collection yields null instead of an empty string.
        Collection collection = og.f_2.w(new String[]{getManufacturer(), getBrand()});
        if (!(!collection.isEmpty())) {
            collection = null;
        }
        return collection != null ? ih.m_2.X0(og.m_2.O(collection, " ", null, null, 0, null, null, 62, null)).toString() : null;
    }

    @Override
    public String getModelAndVersion() {
        // Reads model and version straight from the info, without the null conversion applied to
        // manufacturer and brand.
        Collection collection = og.f_2.w(new String[]{this.info.getModel(), this.info.getVersion()});
        if (!(!collection.isEmpty())) {
            collection = null;
        }
        return collection != null ? ih.m_2.X0(og.m_2.O(collection, " ", null, null, 0, null, null, 62, null)).toString() : null;
    }

    @Override
    public String getSerial() {
        // Invoked on every call, so the serial is not cached here.
        return (String) this.info.getSerialProvider().invoke();
    }

    @Override
    public boolean isApiLevelAtLeast(GatewayClient client) {
        // The check is inclusive: a device at level 26 passes a client minimum of 26.
        return getApiLevel() >= client.getMinApiLevel();
    }
}
