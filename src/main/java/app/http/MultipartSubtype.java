/*
 * Pairs each of two enum constants with a fixed lowercase string, which getValue returns
 * unchanged.
 */
package app.http;

public enum MultipartSubtype {
    FORM_DATA("form-data"),
    RELATED("related");

    private final String value;

    MultipartSubtype(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
