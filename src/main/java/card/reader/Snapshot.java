/*
 * Describes an ordered list of records plus a context string that can be written to a stream. The
 * factory builds a Script from entries and context, or reads a Script back from a DataInputStream.
 * Both paths return it typed as Snapshot.
 */
package card.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Snapshot {
    Snapshot.SnapshotFactory COMPANION = Snapshot.SnapshotFactory.INSTANCE;

    String getContext();

    void write(@NotNull DataOutputStream output) throws IOException;

    @NotNull
    List<Record> getEntries();

    public static final class SnapshotFactory {

        public static final SnapshotFactory INSTANCE = new SnapshotFactory();

        private SnapshotFactory() {
        }

        @NotNull
        public final Snapshot create(@NotNull List<? extends Record> entries, @NotNull String context) {
            // The entries list and context are handed to the Script constructor as given.
            return (Snapshot) (new Script(entries, context));
        }

        @NotNull
        public final Snapshot read(@NotNull DataInputStream dis) throws IOException {
            return Script.Factory.readFrom(dis);
        }
    }
}
