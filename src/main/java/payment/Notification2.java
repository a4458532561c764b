package payment;

import app.model.Attachment;
import app.model.Listener;

/**
 * Describes how and where a notification is sent.
 */
public final class Notification2 implements Listener {
    /**
     * How the notification should be sent.
     */
    public NotificationType type;
    /**
     * Address that will be used to send the notification.
     */
    public String address;
    /**
     * Recipients of the notification.
     */
    public String[] recipients;
    /**
     * Subject of the notification.
     */
    public String subject;
    /**
     * Text content of the notification.
     */
    public String text;
    /**
     * Body of the notification.
     */
    public String body;
    /**
     * Attachment of the notification.
     */
    public Attachment attachments;

    /**
     * Default constructor
     */
    public Notification2() {
        // Only type and address are set explicitly. The other fields also start as null by Java
        // default.
        type = null;
        address = null;
    }
}
