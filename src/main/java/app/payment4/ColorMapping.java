package app.payment4;

import app.reader.ReaderColor;

/**
 * Ordinal lookup tables for switches over {@link ReaderColor}.
 */
public final class ColorMapping {
    /**
     * Sized from values().length, so adding constants cannot overflow the table. Constants not
     * listed keep 0.
     */
    public static final int[] $SwitchMap$app$reader$ReaderColor = new int[ReaderColor.values().length];
    public static final int[] $SwitchMap$app$reader$ReaderColor$;

    static {
        ReaderColor white = ReaderColor.White;
        $SwitchMap$app$reader$ReaderColor[white.ordinal()] = 1;
        ReaderColor unknown = ReaderColor.Unknown;
        $SwitchMap$app$reader$ReaderColor[unknown.ordinal()] = 2;
        ReaderColor black = ReaderColor.Black;
        $SwitchMap$app$reader$ReaderColor[black.ordinal()] = 3;
        ReaderColor ocean = ReaderColor.Ocean;
        $SwitchMap$app$reader$ReaderColor[ocean.ordinal()] = 4;
        // This second table has the same numbering as the first but is a separate array. Each
        // switch reads its own table.
        $SwitchMap$app$reader$ReaderColor$ = new int[ReaderColor.values().length];
        $SwitchMap$app$reader$ReaderColor$[white.ordinal()] = 1;
        $SwitchMap$app$reader$ReaderColor$[unknown.ordinal()] = 2;
        $SwitchMap$app$reader$ReaderColor$[black.ordinal()] = 3;
        $SwitchMap$app$reader$ReaderColor$[ocean.ordinal()] = 4;
    }
}
