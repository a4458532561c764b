/*
 * Fills two public int tables indexed by DeviceColor ordinal so a switch can branch on the stored
 * case number. Both tables give White 1, Unknown 2, Black 3 and Ocean 4, and any constant not
 * listed keeps 0.
 */
package app.payment4;

import card.reader.DeviceColor;

/**
 * Ordinal lookup tables for switches over {@link DeviceColor}.
 */
public final class ColorMapping {
    public static final int[] $SwitchMap$app$reader$ReaderColor = new int[DeviceColor.values().length];
    public static final int[] $SwitchMap$app$reader$ReaderColor$;

    static {
        DeviceColor white = DeviceColor.White;
        $SwitchMap$app$reader$ReaderColor[white.ordinal()] = 1;
        DeviceColor unknown = DeviceColor.Unknown;
        $SwitchMap$app$reader$ReaderColor[unknown.ordinal()] = 2;
        DeviceColor black = DeviceColor.Black;
        $SwitchMap$app$reader$ReaderColor[black.ordinal()] = 3;
        DeviceColor ocean = DeviceColor.Ocean;
        $SwitchMap$app$reader$ReaderColor[ocean.ordinal()] = 4;
        // The second table has the same size and the same four entries, reusing the constants
        // fetched above.
        $SwitchMap$app$reader$ReaderColor$ = new int[DeviceColor.values().length];
        $SwitchMap$app$reader$ReaderColor$[white.ordinal()] = 1;
        $SwitchMap$app$reader$ReaderColor$[unknown.ordinal()] = 2;
        $SwitchMap$app$reader$ReaderColor$[black.ordinal()] = 3;
        $SwitchMap$app$reader$ReaderColor$[ocean.ordinal()] = 4;
    }
}
