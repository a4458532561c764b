/*
 * Lists the states a session can be in, from INITIALIZING to LOGGED_IN.
 */
package app.auth;

public enum LoginState {
    INITIALIZING,
    LOGGED_OUT,
    LOGGING_OUT,
    LOGGING_IN,
    LOGGED_IN
}
