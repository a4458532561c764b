package symbols;

/**
 * A stop on a route; its value fills one 12-bit slot of a route mask.
 */
public interface Stop {
    int getValue();
}
