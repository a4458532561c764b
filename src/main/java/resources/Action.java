package resources;

/**
 * String resources for link actions.
 */
public final class Action {
    public static final int read_more = R.string.read_more;

    private Action() {
    }
}
