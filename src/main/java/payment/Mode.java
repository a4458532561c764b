/*
 * Holds the codes first = 1, second = 2 and third = 3; getTable hands out a copy so the shared
 * array stays unchanged.
 */
package payment;

public enum Mode {
    ;

    public static final int first = 1;
    public static final int second = 2;
    public static final int third = 3;

    public static int[] getTable() { return table.clone(); }

    private static final int[] table = new int[] {
        first,
        second,
        third
    };

}
