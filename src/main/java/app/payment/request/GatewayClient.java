package app.payment.request;

/**
 * The backend's word on a payment it ended: two display-text keys for the reader's screen
 * (LINE_1, LINE_2) and the result code (RESULT) that decides a retry.
 */
public final class GatewayClient {
    private final String line1;
    private final String line2;
    private final String result;

    public GatewayClient(String line1, String line2, String result) {
        this.line1 = line1;
        this.line2 = line2;
        this.result = result;
    }

    public final String getLine1() {
        return this.line1;
    }

    public final String getLine2() {
        return this.line2;
    }

    public final String getResult() {
        return this.result;
    }
}
