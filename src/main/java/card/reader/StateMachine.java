package card.reader;

/**
 * accept reports whether a command was taken, and getState exposes the ScreenState.
 */
public interface StateMachine
{
    StateMachineCompanion COMPANION = StateMachineCompanion.INSTANCE;

    boolean accept(Command command);

    v7.b_2<ScreenState> getState();

    final class StateMachineCompanion
    {
        public static final StateMachineCompanion INSTANCE = new StateMachineCompanion();

        private StateMachineCompanion()
        {
        }
    }
}
