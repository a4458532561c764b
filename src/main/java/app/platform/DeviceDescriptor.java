/*
 * Adapts ClientInfo2 to DeviceInfo and reads each value from the wrapped object on every call
 * rather than caching it. Brand, hardware name, manufacturer and model each pass through a blank
 * check. The combined manufacturer-and-brand and model-and-version strings join their non-null
 * parts with a space and then trim the result.
 */
package app.platform;

import java.util.Collection;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Adapts ClientInfo2 to DeviceInfo. A text field that is null, or that is blank, is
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
        // Renders the numeric level as text, so 30 becomes "30".
        return String.valueOf(getApiLevel());
    }

    public String getBrand() {
        String brand = this.info.getBrand();
        if (brand == null || StringsKt.isBlank(brand)) {
            return null;
        }
        return brand;
    }

    @Override
    public String getHardwareName() {
        String hardwareName = this.info.getHardwareName();
        if (hardwareName == null || StringsKt.isBlank(hardwareName)) {
            return null;
        }
        return hardwareName;
    }

    @Override
    public String getManufacturer() {
        String manufacturer = this.info.getManufacturer();
        if (manufacturer == null || StringsKt.isBlank(manufacturer)) {
            return null;
        }
        return manufacturer;
    }

    @Override
    public String getManufacturerAndBrand() {
        Collection collection = ArraysKt.filterNotNull(new String[]{getManufacturer(), getBrand()});
        // When both parts are null the result is null rather than an empty string.
        if (!(!collection.isEmpty())) {
            collection = null;
        }
        // A limit of -1 disables truncation, so "..." never appears; manufacturer "Maker" with
        // brand "Pro" gives "Maker Pro", and with a null brand just "Maker".
        return collection != null ? StringsKt.trim(CollectionsKt.joinToString(collection, " ", "", "", -1, "...", null)).toString() : null;
    }

    @Override
    public String getModel() {
        String model = this.info.getModel();
        if (model == null || StringsKt.isBlank(model)) {
            return null;
        }
        return model;
    }

    @Override
    public String getLocale() {
        // Uses the toString form of the JVM default locale, for example "en_US".
        return Locale.getDefault().toString();
    }

    @Override
    public String getModelAndVersion() {
        // These values come straight from ClientInfo2 without the blank check, so model "  " with
        // version "9" joins to "   9" and trims to "9", while an empty model with a null version
        // gives "".
        Collection collection = ArraysKt.filterNotNull(new String[]{this.info.getModel(), this.info.getVersion()});
        if (!(!collection.isEmpty())) {
            collection = null;
        }
        return collection != null ? StringsKt.trim(CollectionsKt.joinToString(collection, " ", "", "", -1, "...", null)).toString() : null;
    }

    @Override
    public String getSerial() {
        // The provider runs on each call, so the serial is never cached here.
        return (String) this.info.getSerialProvider().invoke();
    }

    @Override
    public boolean isAtLeast(ApiLevel level) {
        // The check is inclusive: a device at level 26 passes a minimum of 26.
        return getApiLevel() >= level.getMinApiLevel();
    }
}
