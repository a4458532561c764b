/*
 * Builds four public int tables indexed by Requirement ordinal so a switch can branch on the
 * stored case number. The first table holds only Authentication as 1. The other three map
 * FineLocationPermission 1, LocationEnabled 2, BluetoothEnabled 3, BluetoothPermission 4 and
 * Authentication 5. Constants not listed keep 0.
 */
package app.payment4;

import card.reader.Requirement;

/**
 * Ordinal lookup tables for switches over {@link Requirement}.
 */
public final class PermissionMapping {
    /**
     * Sized by values().length, so every ordinal indexes in range even if constants are added.
     */
    public static final int[] $SwitchMap$app$reader$Requirement = new int[Requirement.values().length];
    public static final int[] $SwitchMap$app$reader$Requirement$;
    public static final int[] $SwitchMap$app$reader$Requirement$$;
    public static final int[] $SwitchMap$app$reader$Requirement$$$;

    static {
        Requirement authentication = Requirement.Authentication;
        // This is the table's only entry, so every other Requirement reads 0 here.
        $SwitchMap$app$reader$Requirement[authentication.ordinal()] = 1;
        $SwitchMap$app$reader$Requirement$ = new int[Requirement.values().length];
        Requirement fineLocationPermission = Requirement.FineLocationPermission;
        $SwitchMap$app$reader$Requirement$[fineLocationPermission.ordinal()] = 1;
        Requirement locationEnabled = Requirement.LocationEnabled;
        $SwitchMap$app$reader$Requirement$[locationEnabled.ordinal()] = 2;
        Requirement bluetoothEnabled = Requirement.BluetoothEnabled;
        $SwitchMap$app$reader$Requirement$[bluetoothEnabled.ordinal()] = 3;
        Requirement bluetoothPermission = Requirement.BluetoothPermission;
        $SwitchMap$app$reader$Requirement$[bluetoothPermission.ordinal()] = 4;
        // Authentication comes last in this ordering, at 5, though it was 1 in the first table.
        $SwitchMap$app$reader$Requirement$[authentication.ordinal()] = 5;
        // The remaining two tables repeat the same five assignments exactly.
        $SwitchMap$app$reader$Requirement$$ = new int[Requirement.values().length];
        $SwitchMap$app$reader$Requirement$$[fineLocationPermission.ordinal()] = 1;
        $SwitchMap$app$reader$Requirement$$[locationEnabled.ordinal()] = 2;
        $SwitchMap$app$reader$Requirement$$[bluetoothEnabled.ordinal()] = 3;
        $SwitchMap$app$reader$Requirement$$[bluetoothPermission.ordinal()] = 4;
        $SwitchMap$app$reader$Requirement$$[authentication.ordinal()] = 5;
        $SwitchMap$app$reader$Requirement$$$ = new int[Requirement.values().length];
        $SwitchMap$app$reader$Requirement$$$[fineLocationPermission.ordinal()] = 1;
        $SwitchMap$app$reader$Requirement$$$[locationEnabled.ordinal()] = 2;
        $SwitchMap$app$reader$Requirement$$$[bluetoothEnabled.ordinal()] = 3;
        $SwitchMap$app$reader$Requirement$$$[bluetoothPermission.ordinal()] = 4;
        $SwitchMap$app$reader$Requirement$$$[authentication.ordinal()] = 5;
    }
}
