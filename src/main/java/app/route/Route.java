/*
 * Holds a list of RouteHop values copied at construction, plus an int mask. Equality and hashing
 * use only the hops, so routes with equal hops but different masks are equal.
 */
package app.route;

import java.util.ArrayList;
import java.util.List;

final class Route {
    private final List<RouteHop> hops;
    private final int mask;

    Route(List<RouteHop> hops, int mask) {
        // Copying keeps later changes to the caller's list from altering this route.
        this.hops = new ArrayList<>(hops);
        this.mask = mask;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Route)) {
            return false;
        } else {
            Route o = (Route) other;
            return this.hops.equals(o.hops);
        }
    }

    List<RouteHop> getHops() {
        return this.hops;
    }

    int getMask() {
        return this.mask;
    }

    /**
     * Compares against a raw hop list by the same rule as equals.
     */
    boolean matchesHops(List<RouteHop> otherHops) {
        return this.hops.equals(otherHops);
    }

    @Override
    public int hashCode() {
        return this.hops.hashCode();
    }

    @Override
    public String toString() {
        return "{ " + this.hops + " }";
    }
}
