package core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import gatt.CharacteristicGattProfile;

/**
 * The service UUIDs the plain GATT profile takes: its listed UUIDs and its pairing service.
 */
public final class SupportedUuids {

    private SupportedUuids() {
    }

    public static List<UUID> getUuids() {
        List<UUID> uuids = new ArrayList<>(CharacteristicGattProfile.SUPPORTED_UUIDS);
        uuids.add(CharacteristicGattProfile.PAIRING_SERVICE_UUID);
        return uuids;
    }
}
