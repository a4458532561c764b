package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: any request that the web-service client sends. */
public interface ServiceRequest {
}
