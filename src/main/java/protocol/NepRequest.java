package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: a header and a body. */
public final class NepRequest implements ServiceRequest {
    public MessageHeader header;
    public MessageBody body;
}
