/*
 * Groups the screen and reader states that a StateMachine publishes as marker interfaces nested in
 * ScreenState. Most carry no data. Reading and writing states expose the Device configuration, and
 * processing, pending and done states also expose the CardReader. Failed and retrying states
 * further add a ConfigurationResult session. Because the states are interfaces, one object may
 * implement several of them, and code can test for a state with instanceof.
 */
package card.reader;

import app.update.ConfigurationResult;

import org.jetbrains.annotations.NotNull;

public interface ScreenState
{
    public interface IdleState extends ScreenState
    {
    }

    /** A state in which a screen command may be sent to the reader (TransactionEvent2.Idle is one). */
    public interface Active extends ScreenState
    {
    }

    public interface LoadingState extends ScreenState
    {
    }

    public interface ErrorState extends ScreenState
    {
    }

    public interface EmptyState extends ScreenState
    {
    }

    public interface SuccessState extends ScreenState
    {
    }

    public interface CancelledState extends ScreenState
    {
    }

    public interface PausedState extends ScreenState
    {
    }

    public interface TimeoutState extends ScreenState
    {
    }

    /**
     * Reading and writing states hold only the Device configuration, with no reader attached.
     */
    public interface ReadingState extends ScreenState
    {
        @NotNull Device getConfig();
    }

    public interface WritingState extends ScreenState
    {
        @NotNull Device getConfig();
    }

    /**
     * Processing, pending and done states declare the same pair of getters, configuration and
     * reader.
     */
    public interface ProcessingState extends ScreenState
    {
        @NotNull Device getConfig();
        @NotNull CardReader getReader();
    }

    public interface PendingState extends ScreenState
    {
        @NotNull Device getConfig();
        @NotNull CardReader getReader();
    }

    public interface DoneState extends ScreenState
    {
        @NotNull Device getConfig();
        @NotNull CardReader getReader();
    }

    /**
     * Failed and retrying states declare identical getters, so the same code can read
     * configuration, reader and session from either one.
     */
    public interface FailedState extends ScreenState
    {
        @NotNull Device getConfig();
        @NotNull CardReader getReader();
        @NotNull ConfigurationResult getSession();
    }

    public interface RetryingState extends ScreenState
    {
        @NotNull Device getConfig();
        @NotNull CardReader getReader();
        @NotNull ConfigurationResult getSession();
    }

    public interface ClosedState extends ScreenState
    {
    }

    /** A reader machine that is stopping its link (the V2 machine sends Stop on entering it). */
    public interface Stopping extends ScreenState
    {
    }

    /** A reader machine whose link has stopped. */
    public interface Stopped extends ScreenState
    {
    }
}
