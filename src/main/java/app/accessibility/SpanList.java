/*
 * Wraps a list of Span values; getSpans returns the same list instance that was passed in.
 */
package app.accessibility;

import java.util.List;

public final class SpanList {
    private final List<Span> spans;

    public SpanList(List<Span> list) {
        this.spans = list;
    }

    public final List<Span> getSpans() {
        return this.spans;
    }
}
