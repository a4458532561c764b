/*
 * Holds an installment plan type and a count under a UUID; the two-argument constructor draws a
 * random UUID itself.
 */
package app.payment;

import java.util.UUID;

public final class InstallmentOption {

    private final UUID id;
    private final TransactionType plan;
    private final int count;

    public final TransactionType getPlan() {
        return this.plan;
    }

    public final int getCount() {
        return this.count;
    }

    public InstallmentOption(UUID id, TransactionType plan, int count) {
        this.id = id;
        this.plan = plan;
        this.count = count;
    }

    public InstallmentOption(TransactionType plan, int count) {
        this(UUID.randomUUID(), plan, count);
    }

    /**
     * The id is left out of the text, so two options that differ only by id print the same.
     */
    @Override
    public String toString() {
        return "InstallmentOption(" + this.plan + ", " + this.count + ")";
    }
}
