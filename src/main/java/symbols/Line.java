package symbols;

/**
 * The line a route hop travels on, by its numeric value.
 */
public interface Line {
    int getValue();
}
