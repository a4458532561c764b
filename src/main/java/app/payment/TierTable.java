/*
 * Holds a list of tier lists whose entries are triples of two integers and a long; the constructor
 * keeps the caller's list through an unchecked cast, without copying it.
 */
package app.payment;

import java.util.List;
import kotlin.Triple;

public final class TierTable {

    private final List<List<Triple<Integer, Integer, Long>>> tiers;

    public final List<List<Triple<Integer, Integer, Long>>> getTiers() {
        return this.tiers;
    }

    public TierTable(List<? extends List<Triple<Integer, Integer, Long>>> tiers) {
        this.tiers = (List) tiers;
    }
}
