package app.reader

/**
 * An action the reader store does not take in its current state.
 */
class InvalidTransitionException(state: Any, event: Any) :
    IllegalStateException("Invalid transition: $event in $state")
