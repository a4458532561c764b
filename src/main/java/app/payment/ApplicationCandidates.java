/*
 * Carries a UUID, a list of records and a ReaderCommand as a card reader Command; the constructor
 * stores its arguments as given and the getters return them unchanged.
 */
package app.payment;

import card.reader.Command;
import card.reader.Record;
import java.util.List;
import java.util.UUID;

public final class ApplicationCandidates implements Command {

    private final UUID candidates;
    private final List<Record> selectedApplications;
    private final ReaderCommand selection;

    public ApplicationCandidates(UUID candidates, List<? extends Record> selectedApplications, ReaderCommand selection) {
        this.candidates = candidates;
        // The wildcard list is only cast to List<Record>, not copied, so later changes to the
        // caller's list show through getCandidates.
        this.selectedApplications = (List<Record>) selectedApplications;
        this.selection = selection;
    }

    public final List<Record> getCandidates() {
        return this.selectedApplications;
    }

    /**
     * getId returns the field named candidates, which holds the constructor's first argument.
     */
    public final UUID getId() {
        return this.candidates;
    }

    public final ReaderCommand getSelection() {
        return this.selection;
    }
}
