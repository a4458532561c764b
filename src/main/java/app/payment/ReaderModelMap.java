/*
 * Case-number table for DatecsVersion: DatecsTouchV1 gets 1, and every other version reads 0.
 */
package app.payment;

import card.reader.DatecsVersion;

final public class ReaderModelMap {
    public static final int[] DATECS_VERSION = new int[DatecsVersion.values().length];

    static {
        DATECS_VERSION[DatecsVersion.DatecsTouchV1.ordinal()] = 1;
    }
}
