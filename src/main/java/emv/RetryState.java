/*
 * Enumerates four retry states that carry no data or behaviour.
 */
package emv;

public enum RetryState {
    None,
    FirstAttempt,
    Retry,
    LastAttempt
}
