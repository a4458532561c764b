package payment;

/**
 * Specify how a notification must be delivered.
 */
public enum NotificationType {
    /** Notification through a message sent to a cellular phone. */
    SMS,
    /** Notification through a message sent to an e-mail address. */
    EMAIL
}
