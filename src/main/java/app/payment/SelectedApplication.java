/*
 * Wraps a single string tag, set once at construction and not validated.
 */
package app.payment;

public final class SelectedApplication {

    private final String tag;

    public SelectedApplication(String tag) {
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }
}
