/*
 * Represents one hop from one Stop to another on a Line, compared by value on all three fields,
 * with nulls allowed; isEnd reports a hop whose destination is null.
 */
package app.route;

import symbols.Line;
import symbols.Stop;

import java.util.Objects;

final class RouteHop {
    private final Stop from;
    private final Stop to;
    private final Line value;

    RouteHop(Stop from, Stop to, Line value) {
        this.from = from;
        this.to = to;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof RouteHop) &&
                Objects.equals(from, ((RouteHop) other).from) &&
                Objects.equals(to, ((RouteHop) other).to) &&
                Objects.equals(value, ((RouteHop) other).value);
    }

    @Override
    public String toString() {
        // Prints the line's integer value, or "null" when no line is set.
        return "[ " + this.from + " , " + this.to + " : " + (value == null ? "null" : Integer.valueOf(value.getValue())) + " ]";
    }

    Line getValue() {
        return this.value;
    }

    Stop getFrom() {
        return this.from;
    }

    Stop getTo() {
        return this.to;
    }

    boolean isEnd() {
        return this.to == null;
    }

    @Override
    public int hashCode() {
        // XOR is order-independent, so a hop and its reverse on the same line hash alike; equals
        // still tells them apart.
        return Objects.hashCode(from) ^ Objects.hashCode(to) ^ Objects.hashCode(value);
    }
}
