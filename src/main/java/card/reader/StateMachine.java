/*
 * Publishes the current ScreenState as a StateFlow. It takes Commands one at a time through
 * accept, which returns a boolean result.
 */
package card.reader;

public interface StateMachine
{
    StateMachineCompanion COMPANION = StateMachineCompanion.INSTANCE;

    boolean accept(Command command);

    app.state2.StateFlow<ScreenState> getState();

    final class StateMachineCompanion
    {
        public static final StateMachineCompanion INSTANCE = new StateMachineCompanion();

        private StateMachineCompanion()
        {
        }
    }
}
