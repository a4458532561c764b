package app.payment4;

import app.reader.ReaderType;

/**
 * Ordinal lookup table for switches over {@link ReaderType}.
 */
public final class ReaderTypeMapping {
    /**
     * Entries are 1-based. Any ReaderType constant not listed keeps 0.
     */
    public static final int[] $SwitchMap$app$reader$ReaderType = new int[ReaderType.values().length];

    static {
        $SwitchMap$app$reader$ReaderType[ReaderType.DatecsV1.ordinal()] = 1;
        $SwitchMap$app$reader$ReaderType[ReaderType.DatecsV2.ordinal()] = 2;
        $SwitchMap$app$reader$ReaderType[ReaderType.DatecsTouchV1.ordinal()] = 3;
    }
}
