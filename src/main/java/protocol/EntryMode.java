package protocol;

/** How the card data of a transaction was entered. */
public enum EntryMode {
    ENTRY_MODE_MANUAL,
    ENTRY_MODE_KEYED,
    ENTRY_MODE_FILE,
    ENTRY_MODE_SCANNED,
    ENTRY_MODE_MAGSTRIPE,
    ENTRY_MODE_MAGSTRIPE_FALLBACK,
    ENTRY_MODE_ICC,
    ENTRY_MODE_SYNC_ICC,
    ENTRY_MODE_NFC,
    ENTRY_MODE_TAPPED,
    ENTRY_MODE_EMV_CONTACTLESS,
    ENTRY_MODE_MOBILE,
    ENTRY_MODE_RFID;

    public static EntryMode[] getTable() {
        return values();
    }
}
