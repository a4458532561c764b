/*
 * CardRead event family with two subtypes: RawResult carries raw byte arrays, and DataResult
 * carries parsed records alongside the raw bytes.
 */
package app.payment;

import card.reader.Record;
import java.util.List;

public interface ReadResult extends TransactionEvent2.CardRead {

    public interface RawResult extends ReadResult {

        List<byte[]> getRawData();
    }

    public interface DataResult extends ReadResult {

        List<Record> getRecords();

        List<byte[]> getRawData();
    }
}
