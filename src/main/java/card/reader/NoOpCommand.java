/*
 * Singleton AccessibilityConfig that carries no state or behaviour of its own.
 */
package card.reader;

public final class NoOpCommand implements AccessibilityConfig
{
    public static final NoOpCommand INSTANCE = new NoOpCommand();

    private NoOpCommand()
    {
    }

}
