package app.platform;

import java.util.Collection;

/**
 * Adapts ClientInfo2 to DeviceInfo. A text field that is null, or blank, is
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
        if (brand == null || kotlin.text.StringsKt.isBlank(brand)) {
            return null;
        }
        return brand;
    }

    @Override
    public String getHardwareName() {
        String hardwareName = this.info.getHardwareName();
        if (hardwareName == null || kotlin.text.StringsKt.isBlank(hardwareName)) {
            return null;
        }
        return hardwareName;
    }

    @Override
    public String getManufacturer() {
        String manufacturer = this.info.getManufacturer();
        if (manufacturer == null || kotlin.text.StringsKt.isBlank(manufacturer)) {
            return null;
        }
        return manufacturer;
    }

    @Override
    public String getManufacturerAndBrand() {
        // An empty collection yields null instead of an empty string.
        Collection collection = kotlin.collections.ArraysKt.filterNotNull(new String[]{getManufacturer(), getBrand()});
        if (!(!collection.isEmpty())) {
            collection = null;
        }
        return collection != null ? kotlin.text.StringsKt.trim(kotlin.collections.CollectionsKt.joinToString(collection, " ", "", "", -1, "...", null)).toString() : null;
    }

    @Override
    public String getModelAndVersion() {
        // Reads model and version straight from the info, without the null conversion applied to
        // manufacturer and brand.
        Collection collection = kotlin.collections.ArraysKt.filterNotNull(new String[]{this.info.getModel(), this.info.getVersion()});
        if (!(!collection.isEmpty())) {
            collection = null;
        }
        return collection != null ? kotlin.text.StringsKt.trim(kotlin.collections.CollectionsKt.joinToString(collection, " ", "", "", -1, "...", null)).toString() : null;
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
