package app.payment4;

import card.reader.DatecsVersion;

/**
 * Ordinal lookup table for switches over {@link DatecsVersion}.
 */
public final class ReaderTypeMapping {
    /**
     * Entries are 1-based. Any DatecsVersion constant not listed keeps 0.
     */
    public static final int[] $SwitchMap$app$reader$ReaderType = new int[DatecsVersion.values().length];

    static {
        $SwitchMap$app$reader$ReaderType[DatecsVersion.DatecsV1.ordinal()] = 1;
        $SwitchMap$app$reader$ReaderType[DatecsVersion.DatecsV2.ordinal()] = 2;
        $SwitchMap$app$reader$ReaderType[DatecsVersion.DatecsTouchV1.ordinal()] = 3;
    }
}
