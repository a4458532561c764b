package payment;

/** Posts a web-service request of the terminal and returns the server's reply. */
public abstract class SoapClient {

    /**
     * @param content the request, as the terminal sent it
     * @param zipped  true when content is zlib-compressed (DATA_ZLA); the reply is then compressed too
     * @param timeoutMs connection and read time-out
     */
    public abstract byte[] postSoapRequest(byte[] content, boolean zipped, int timeoutMs) throws Exception;
}
