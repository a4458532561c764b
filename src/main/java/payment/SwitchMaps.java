/*
 * Builds, once when the class loads, tables that map a constant to a small case number for switch
 * statements. Entry modes get 1 to 13 by ordinal, Kind gets two slots and Mode gets three. Each
 * store is wrapped so that a NoSuchFieldError leaves only that slot at 0 instead of failing class
 * loading. RequestProcessor reads operationSwitchMap at index kind - 1 to choose the object type
 * of a lookup.
 */
package payment;

import protocol.EntryMode;

final class SwitchMaps {
    /**
     * Sized from EntryMode.getTable() so that every ordinal has a slot; ordinals not listed below
     * keep 0.
     */
    static final int[] entryModeSwitchMap = new int[EntryMode.getTable().length];

    static final int[] operationSwitchMap;

    static final int[] notificationSwitchMap;

    static {
        // For example, if ENTRY_MODE_MANUAL is missing at run time, the error is swallowed, its
        // slot stays 0 and the later modes are still filled.
        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_MANUAL.ordinal()] = 1;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_KEYED.ordinal()] = 2;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_FILE.ordinal()] = 3;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_SCANNED.ordinal()] = 4;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_MAGSTRIPE.ordinal()] = 5;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_MAGSTRIPE_FALLBACK.ordinal()] = 6;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_ICC.ordinal()] = 7;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_SYNC_ICC.ordinal()] = 8;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_NFC.ordinal()] = 9;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_TAPPED.ordinal()] = 10;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_EMV_CONTACTLESS.ordinal()] = 11;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_MOBILE.ordinal()] = 12;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            entryModeSwitchMap[EntryMode.ENTRY_MODE_RFID.ordinal()] = 13;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        Kind.getTable();
        operationSwitchMap = new int[2];

        try {
            // The read of Kind.first only serves to raise NoSuchFieldError when the field is
            // absent; slot 0 then stays 0 and matches no case.
            int first = Kind.first;
            operationSwitchMap[0] = 1;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            int second = Kind.second;
            operationSwitchMap[1] = 2;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        Mode.getTable();
        // Three slots filled in the same way, receiving 1, 2 and 3 when Mode.first, Mode.second
        // and Mode.third exist.
        notificationSwitchMap = new int[3];

        try {
            int first = Mode.first;
            notificationSwitchMap[0] = 1;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            int second = Mode.second;
            notificationSwitchMap[1] = 2;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }

        try {
            int third = Mode.third;
            notificationSwitchMap[2] = 3;

        } catch (NoSuchFieldError ignored) {
            // Ne fait rien.
        }
    }
}
