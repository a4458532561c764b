/*
 * Plain Listener data holder with public, unvalidated request fields and no behaviour of its own.
 */
package payment;

import app.model.Attachment;
import app.model.Listener;

public final class TerminalRequest implements Listener {

    public String version;
    public String environment;
    public String[] recipients;
    public Attachment query;
    public int kind;
    public String source;
}
