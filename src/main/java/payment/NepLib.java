package payment;

import android.content.Context;
import app.interaction.ClientCallback;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 *
 * NEP library
 * ---------------------------------
 *
 */
public final class NepLib {

    /**
     * Static fields are shared by every NepLib instance.
     */
    public static Context appContext;
    // Physical interface
    public Transport physicalInterface;
    // Message proxy
    public MessageProxy proxy;
    // Message pool
    public final Map<Long, NepMessage> messages;
    /**
     * Read at each successful init, when the message proxy is created.
     */
    public static boolean useProxy;
    // Connection string of the last initialization
    private String initParam;
    public static ClientCallback callback;

    /**
     * Class constructor
     */
    public NepLib() {
        physicalInterface = null;
        proxy = null;
        messages = new HashMap<Long, NepMessage>();
        initParam = null;
    }

    //----------------------------- Helpers
    /**
     * Close the message proxy and Physical interface
     */
    public final int close() {
        // close always returns 1.
        int retCode = 1;
        DebugLogger.instance.info("CloseNepLib() called");

        // Delete message proxy
        if (this.proxy != null) {
            DebugLogger.instance.info("CloseNepLib() Proxy deletion needed");
            // The proxy is built on the transport (see init), so it is stopped before the
            // transport is closed.
            proxy.stop(); // stop the proxy
            proxy = null;
        }

        // Delete connection instance
        if (physicalInterface != null) {
            DebugLogger.instance.info("CloseNepLib() Physical interface deletion needed");
            physicalInterface.close2();
            physicalInterface = null;
        }

        // If some messages were not freed by the application we forcefully clean them
        if (!messages.isEmpty()) {
            DebugLogger.instance.warning("CloseNepLib() Message not freed found :" + messages.size());
        }
        // Messages still registered are dropped. Their handles then make freeMessage return -1 and
        // getField return null.
        messages.clear();

        DebugLogger.instance.info("CloseNepLib() returned " + retCode);
        return retCode;
    }

    /**
     * Free a previously created message
     *
     * @param messageId - handle of the message to free
     * @return retCode - 1 if OK, -1 if KO
     */
    public final int freeMessage(long messageId) {
        int retCode = 1;
        // Guarded so the message string is not built when FINE is disabled.
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("FreeNepMessage() called with " + messageId);
        }

        // An unknown or already freed handle gives -1.
        if (messages.remove(messageId) == null) {
            DebugLogger.instance.severe("FreeNepMessage() message not found");
            retCode = -1;
        }
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("FreeNepMessage() returned " + retCode);
        }
        return retCode;
    }

    /**
     * Set a field value to a NepMessage
     *
     * @param messageId - handle of the message
     * @return retCode - result of the message update, -1 if the message is not found
     */
    public final int setField(long messageId, String key, String value) {
        // Stays -1 for an unknown handle; otherwise the message's own result is returned.
        int retCode = -1;
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("SetNepField() called with " + messageId + " " + key + " " + value);
        }

        NepMessage m = messages.get(messageId);
        if (m != null) {
            retCode = m.setField(key, value);
        }
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("SetNepField() returned " + retCode);
        }
        return retCode;
    }

    //----------------------------- API methods
    /**
     * Init the Physical interface and the Message proxy to be
     * able to send and receive messages
     *
     * @param urlList - connection string selecting the physical interface
     * @return retCode - a positive value if OK
     */
    public final int init(String urlList) {
        // urlList must not be null. The same string with a live proxy and transport returns 1
        // without reopening; after a failed init, proxy is null, so the same string is retried.
        if ((initParam != null) && (proxy != null) && initParam.contentEquals(urlList)
                && (physicalInterface != null)) {
            DebugLogger.instance.warning("InitNepLib() already running");
            return 1;
        } else {
            // Recorded before opening, so a failed attempt is remembered as well.
            initParam = urlList;
        }

        // Stays 0 for "COM" and for strings without ':', so no transport is opened and init
        // returns 0.
        int retCode = 0;

        DebugLogger.instance.info("InitNepLib() called with " + urlList);

        // Close previous connection and proxy
        close();

        // Choose which physical interface to use
        if (urlList.contentEquals("COM")) {
            DebugLogger.instance.severe("InitNepLib() Search for Serial Port NOT YET DONE !!!");
        } else if (urlList.startsWith("BT")
                || urlList.startsWith("USB")) {
            try {
                physicalInterface = new UsbTransport();
                // Only "BT" strings get a second attempt with SettingsHolder when the result is
                // not positive; "USB" gets no retry.
                retCode = physicalInterface.open2(urlList); // if a BT device fails to connect, retry with another transport
                if (retCode <= 0 && urlList.startsWith("BT")) {
                    physicalInterface.close2();
                    physicalInterface = new SettingsHolder();
                    retCode = physicalInterface.open2(urlList);
                }
            } catch (Exception e) {
                // Only an exception whose message mentions "USB_PAX" falls back to
                // UsbCardReaderThread; any other exception leaves init.
                if (e.getMessage() != null && e.getMessage().contains("USB_PAX")) {
                    physicalInterface = new UsbCardReaderThread();
                    retCode = physicalInterface.open2(urlList);
                } else {
                    throw e;
                }
            }

        } else if (urlList.startsWith("btspp://")) {
            if (!urlList.contains("authenticate")) {
                urlList += ":1;authenticate=false;encrypt=false;master=false";
            }
            physicalInterface = new SettingsHolder();
            retCode = physicalInterface.open2(urlList);
        } else if (!urlList.contains(":")) {
            DebugLogger.instance.severe("InitNepLib() Serial Port NOT YET DONE !!!");
        } else {
            // The input string contains an address in "host:port" form
            physicalInterface = new SocketTransport();
            retCode = physicalInterface.open2(urlList);
        }

        // A positive result means the physical interface is open: create the message proxy
        if (retCode > 0) {
            // The proxy exists only after a positive result. Otherwise the transport is closed and
            // cleared, so sendMessage reports the library as not initialized.
            this.proxy = new MessageProxy(physicalInterface, useProxy);
        } else {
            if (physicalInterface != null) {
                physicalInterface.close2();
                physicalInterface = null;
            }
        }

        // Return *retCode* that is <=0 if no physical interface is open
        DebugLogger.instance.info("InitNepLib() returned " + retCode);

        return retCode;
    }

    /**
     * Get a string value of a field in a given NepMessage
     *
     * @param messageId - handle of the message
     * @param key - key to retrieve the specific data field
     * @return value - value of the field
     */
    public final String getField(long messageId, String key) {
        String value = null;
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("getNepField() called with " + messageId + " " + key);
        }

        NepMessage m = messages.get(messageId);
        if (m != null) {
            value = m.getField(key);
            if (DebugLogger.instance.isLoggable(Level.FINE)) {
                if (value != null) {
                    DebugLogger.instance.fine("GetNepField() returned " + value);
                } else {
                    DebugLogger.instance.fine("GetNepField() field not found");
                }
            }
        } else {
            DebugLogger.instance.severe("GetNepField() message not found");
        }
        return value;
    }

    /**
     * Get a string value of a field in a given NepMessage
     *
     * @param messageId - handle of the message
     * @param idx - index of the key needed in the full field name
     * @return value - value of the field
     */
    public final String getRepeatableField(long messageId, String fullFieldName, int idx) {
        String value = null;
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("GetRepeatableNepField() called with " + messageId + " " + fullFieldName + " " + idx);
        }

        NepMessage m = messages.get(messageId);
        if (m != null) {
            // The meaning of idx is decided by NepMessage.getFieldAt.
            value = m.getFieldAt(fullFieldName, idx);
            if (DebugLogger.instance.isLoggable(Level.FINE)) {
                if (value != null) {
                    DebugLogger.instance.fine("GetRepeatableNepField() returned" + value);
                } else {
                    DebugLogger.instance.fine("GetRepeatableNepField() field not found");
                }
            }
        } else {
            DebugLogger.instance.severe("GetRepeatableNepField() message not found");
        }
        return value;
    }

    /**
     * Sends the NEP message through the message proxy.
     *
     * @param messageId - handle of the message to send
     * @return retCode - result of the proxy, -1 if KO
     */
    public final int sendMessage(long messageId) {
        int retCode = -1;
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("SendNepMessage() called with " + messageId);
        }

        // Check message proxy availability
        if (this.physicalInterface != null) {
            if (this.proxy != null) {
                NepMessage m = messages.get(messageId);
                if (m != null) {

                    DebugLogger.instance.info("Message to send : " + m.fields);
                    // Send the message through the proxy
                    retCode = this.proxy.send(m);
                } else {
                    DebugLogger.instance.severe("SendNepMessage() message not found");
                }
            } else {
                DebugLogger.instance.severe("SendNepMessage() library not initialized step 2");
            }
        } else {
            DebugLogger.instance.severe("SendNepMessage() library not initialized step 1");
        }
        // If the message was not sent, we return a "-1"
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("SendNepMessage() returned " + retCode);
        }
        return retCode;
    }

    //----------------------------- Seperated helper methods
    /**
     * Creates a new message and return its handle.
     *
     * @return messageId - handle of the created message
     */
    public final long createMessage() {
        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            DebugLogger.instance.fine("CreateNepMessage() called");
        }

        NepMessage m = new NepMessage();
        // The handle is the message's hashCode widened to long; the same value is returned below
        // and must be passed back to find the message.
        messages.put((long) m.hashCode(), m);

        if (DebugLogger.instance.isLoggable(Level.FINE)) {
            // Logs the message's toString, not the handle that is returned.
            DebugLogger.instance.fine("CreateNepMessage() returned " + m);
        }
        return (long) m.hashCode();
    }
}
