/*
 * Ten reader column names, covering every column of the readers table except removed. The same
 * array is returned to every caller.
 */
package app.storage2;

public final class ReaderColumns {

    private static final String[] columns;

    public static final String[] getColumns() {
        return(columns);
    }

    static
    {
        columns = new String[]{"tag", "name", "model", "color", "serial", "pa_version_code", "pa_version_name", "fw_version", "ble_version", "hw_capabilities"};
    }
}
