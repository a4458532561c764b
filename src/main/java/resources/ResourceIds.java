/*
 * Holds two fixed integer resource ids, each assigned once in the static initializer.
 */
package resources;

public final class ResourceIds {
    public static final int primaryResId;
    public static final int secondaryResId;

    static {
        primaryResId = 2131233477;
        secondaryResId = 2131233478;
    }
}
