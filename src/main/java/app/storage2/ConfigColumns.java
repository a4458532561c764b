/*
 * Fixed list of seven configuration column names, leaving out the tag, user_id and
 * planet_api_level columns. The same array is returned to every caller.
 */
package app.storage2;

public final class ConfigColumns {

    private static final String[] updateColumns;

    public static final String[] getUpdateColumns() {
        return(updateColumns);
    }

    static
    {
        updateColumns = new String[]{"update_time", "software_update", "pin_by_pass", "commands", "software_version", "firmware_version", "user_info_hash"};
    }
}
