package app.payment;

import java.util.List;
import ng.t_2;

public final class TierTable {

    private final List<List<t_2<Integer, Integer, Long>>> tiers;

    public final List<List<t_2<Integer, Integer, Long>>> getTiers() {
        return this.tiers;
    }

    /**
     * The raw cast keeps the caller's list by reference; no copy is taken.
     */
    public TierTable(List<? extends List<t_2<Integer, Integer, Long>>> tiers) {
        this.tiers = (List) tiers;
    }
}
