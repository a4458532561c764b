/*
 * Plain holder of a reply's code, message and detail; code starts as "-1" until set.
 */
package payment;

public final class Reply {
    public String code;
    public String message;
    public String detail;

    public Reply() {
        this.code = "-1";
    }
}
