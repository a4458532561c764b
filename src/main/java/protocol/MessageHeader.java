package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: which module and action, and the message's identity. */
public final class MessageHeader {
    public String module;
    public String action;
    public String version;
    public String environment;
    public String source;
    public String messageId;
}
