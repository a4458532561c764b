/*
 * Wraps a single string value that is set at construction and never changed.
 */
package app.refund2;

public final class Token {
    private final String value;

    public Token(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
