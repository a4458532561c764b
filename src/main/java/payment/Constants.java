/*
 * Holds a public version number and a private list of seven codes.
 */
package payment;

public final class Constants {

    public static final int VERSION = 1;
    private static final int[] SUPPORTED_CODES = new int[]{1, 2, 3, 4, 5, 6, 7};

    protected Constants() {}
}
