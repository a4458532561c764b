package app.resources;

/**
 * Values are copied into each reading class when it is compiled.
 */
public final class StringIds {
    public static final int stringId1 = 2131099735;

    public static final int stringId3 = 2131100328;

    public static final int stringId4 = 2131100335;

    public static final int stringId2 = 2131099796;
}
