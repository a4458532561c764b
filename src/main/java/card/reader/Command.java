/*
 * Marker type for commands a StateMachine accepts, with one empty-command singleton.
 */
package card.reader;

public interface Command
{
    final class EmptyCommand implements Command
    {
        public static final EmptyCommand INSTANCE = new EmptyCommand();

        private EmptyCommand()
        {
        }
    }
}
