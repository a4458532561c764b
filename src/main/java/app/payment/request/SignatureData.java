/*
 * Holds a signature's id, its point records and their format. The constructor keeps the given list
 * itself rather than a copy, so later changes to that list show through getPoints.
 */
package app.payment.request;

import card.reader.Record;

public final class SignatureData {

    private final String format;

    private final java.util.List<Record> points;

    private final String signatureId;

    public SignatureData(String str, java.util.List<? extends Record> list, String str2) {
        this.signatureId = str;
        this.points = (java.util.List<Record>) list;
        this.format = str2;
    }

    public final java.util.List<Record> getPoints() {
        return this.points;
    }

    public final String getFormat() {
        return this.format;
    }
}
