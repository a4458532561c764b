/*
 * Immutable pair of start and end offsets, stored exactly as they were passed to the constructor.
 */
package app.accessibility;

public final class Span {
    private final int start;
    private final int end;

    public Span(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int getEnd() {
        return this.end;
    }

    public final int getStart() {
        return this.start;
    }
}
