/*
 * Immutable holder for a single int value, set at construction.
 */
package app.accessibility;

public final class ResourceIdHolder {
    private final int value;

    public ResourceIdHolder(int value) {
        this.value = value;
    }
}
