/*
 * Marks reader transaction events. The nested data event pairs a list of command records with the
 * payloads collected so far.
 */
package payment.datecs;

import app.payment.TransactionEvent2;
import card.reader.Record;

import java.util.List;

public interface ReaderEvent extends TransactionEvent2 {
    public interface ReaderDataEvent extends ReaderEvent {
        List<Record> getCommands();

        List<byte[]> getPayloads();
    }
}
