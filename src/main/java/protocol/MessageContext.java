package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: the server's reply to a request. */
public final class MessageContext {
}
