/*
 * Checked exception that carries a string error code along with the message and an optional cause;
 * the two-argument constructor leaves the cause null.
 */
package app.core;

public final class ApiException extends Exception {
    private final String errorCode;

    public final String getErrorCode() {
        return this.errorCode;
    }

    public ApiException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ApiException(String code, String msg) {
        this(code, msg, null);
    }
}
