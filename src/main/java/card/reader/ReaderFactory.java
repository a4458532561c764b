/*
 * Builds a GetRequest from an Analytics, a requirement list and a scheduler, and returns it typed
 * as Analytics.
 */
package card.reader;

import java.util.List;

public final class ReaderFactory {
    public static final Analytics create(
            final Analytics pos,
            final List<? extends Requirement> requirements,
            final app.scheduler.Scheduler scheduler) {
        return new GetRequest(requirements, pos, scheduler);
    }

}
