/*
 * An Action.Base that also reports an integer mode through getMode.
 */
package app.accessibility;

public interface ModeProvider extends Action.Base {
    int getMode();
}
