package gatt;

/**
 * What a profile sends to the device and how: the text (sent as is or as its digest), test mode
 * (the extended profile decodes in secured mode from the start) and simulated mode (no payload is
 * sent).
 */
public class NotificationRequest {
    private final String text;
    private final boolean testMode;
    private final boolean simulated;

    public NotificationRequest(String text, boolean testMode, boolean simulated) {
        this.text = text;
        this.testMode = testMode;
        this.simulated = simulated;
    }

    public String getText() {
        return text;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isSimulated() {
        return simulated;
    }
}
