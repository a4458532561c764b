/*
 * Carries the Transport contract over USB bulk endpoints, with the object also serving as its own
 * reader thread. open2 resets state and runs initConnection, which finds the device, waits for the
 * user's permission, starts run and polls until run reports the interface claimed or failed. run
 * opens the device, picks an interface and endpoints by device layout, then loops reading into
 * queue under lock. receive, waitForData and discardInput consume that queue from other threads,
 * while send2 writes to the out endpoint directly. A new instance interrupts the previous one, and
 * run calls closeConnections whenever it ends.
 */
package payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import app.interaction.DisplayMessage;
import app.interaction.MessageType;
import app.model.MessageCategory;

public final class UsbTransport extends Thread implements Transport {
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection connection;
    /**
     * Written by run and polled by initConnection on another thread, hence volatile.
     */
    private volatile boolean connected = false;
    /**
     * Set by run after its first open attempt whatever the outcome, ending initConnection's poll.
     */
    private volatile boolean initFailed = false;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /**
     * One bulk transfer lands here on the run thread before being appended to queue.
     */
    private final byte[] readBuffer = new byte[32000];
    /**
     * Unread bytes sit in queue from queueHead up to queueTail; both return to 0 whenever the
     * queue empties, with no wrap-around, so it holds at most 32000 bytes between resets.
     */
    private final byte[] queue = new byte[32000];
    private int queueHead = 0;
    private int queueTail = 0;
    /**
     * Guards queueHead, queueTail and the queue contents between run and the reading threads.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Most recently constructed transport, interrupted when a newer one is created.
     */
    private static UsbTransport instance = null;
    private static BroadcastReceiver permissionReceiver;
    private static PendingIntent permissionIntent;

    /**
     * Returns true at once if permission is already held; otherwise asks the user and blocks until
     * the receiver notifies, then returns the permission state. The receiver is unregistered on
     * both paths.
     */
    private static boolean requestPermission(final UsbDevice device) {
        final UsbManager manager = (UsbManager)NepLib.appContext.getSystemService(Context.USB_SERVICE);
        if (manager.hasPermission(device)) {
            DebugLogger.instance.info("permission already granted for USB device: " + device);
            NepLib.appContext.unregisterReceiver(UsbTransport.permissionReceiver);
            return true;
        }
        DebugLogger.instance.info("requesting permission for USB device: " + device);
        // The receiver notifies this monitor once the user has answered
        synchronized (UsbTransport.permissionReceiver) {
            // Requesting while holding the receiver's monitor means onReceive, which synchronizes
            // on the same object, cannot notify until wait has released it, so a quick answer is
            // not lost; an interrupt ends the wait early.
            manager.requestPermission(device, UsbTransport.permissionIntent);
            try {
                UsbTransport.permissionReceiver.wait();
            }
            catch (InterruptedException ex) {}
        }
        NepLib.appContext.unregisterReceiver(UsbTransport.permissionReceiver);
        return manager.hasPermission(device);
    }


    /**
     * Returns false when no device is found, permission is refused or run does not connect; each
     * refusal or failure shows a message and pauses one second. Devices matched by isLayoutTwo or
     * isLayoutZero, or by vendor 12216 with product 9112, raise RuntimeException("USB_PAX")
     * instead.
     */
    private boolean initConnection() {
        DebugLogger.instance.info("Init USB connection...");
        this.usbManager = (UsbManager)NepLib.appContext.getSystemService(Context.USB_SERVICE);
        this.usbDevice = ContextHelper.findDevice(this.usbManager, DebugLogger.instance);
        if (this.usbDevice != null) {
            if (ContextHelper.isLayoutTwo(this.usbDevice) || ContextHelper.isLayoutZero(this.usbDevice)) throw new RuntimeException("USB_PAX");
            final boolean isPax = this.usbDevice.getVendorId() == 12216 && this.usbDevice.getProductId() == 9112;
            if (isPax) throw new RuntimeException("USB_PAX");
            NepLib.callback.onUiRequest(new DisplayMessage(MessageType.MESSAGE, "Vérification autorisation de connexion USB...", MessageCategory.POSMATE_CONNECTION));
            // The receiver is registered before permission is requested so the answer's broadcast
            // reaches it; requestPermission unregisters it.
            UsbTransport.permissionReceiver = new UsbPermissionReceiver(UsbTransport.this);
            final IntentFilter filter = new IntentFilter("com.nepting.mpos.USB_PERMISSION");
            NepLib.appContext.registerReceiver(UsbTransport.permissionReceiver, filter);
            UsbTransport.permissionIntent = PendingIntent.getBroadcast(NepLib.appContext, 0, new Intent("com.nepting.mpos.USB_PERMISSION"), 0);
            if (requestPermission(this.usbDevice)) {
                NepLib.callback.onUiRequest(new DisplayMessage(MessageType.MESSAGE, "Connexion au lecteur via USB...", MessageCategory.POSMATE_CONNECTION));
                DebugLogger.instance.warning("initUSBCardReaderClient() Start thread");
                try {
                    initFailed = false;
                    // A Thread can be started only once, so once an earlier run has ended, start
                    // throws IllegalThreadStateException, which is logged; the poll then sees the
                    // thread dead and the method returns false.
                    if (!this.isAlive()) this.start();
                } catch (Exception e) {
                    DebugLogger.instance.severe("initUSBCardReaderClient() " + e);
                }
                // Polls every 500 ms until run sets connected or initFailed, or the reader thread
                // has ended.
                while (!this.connected && !this.initFailed && this.isAlive()) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
                // run sets connected before it sets initFailed, so a successful claim is visible
                // here by the time the poll ends.
                if (this.connected) return true;
                NepLib.callback.onUiRequest(new DisplayMessage(MessageType.MESSAGE, "Echec de la connexion USB", MessageCategory.POSMATE_CONNECTION));
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
                return false;
            }
            NepLib.callback.onUiRequest(new DisplayMessage(MessageType.MESSAGE, "Connexion USB non autorisée", MessageCategory.POSMATE_CONNECTION));
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e4) {
                e4.printStackTrace();
            }
        }
        return false;
    }


    /**
     * connected goes false first so run's read loop stops, the queue is emptied under lock, and
     * the connection is closed and cleared so the next pass of run's outer loop opens the device
     * again. Synchronized because run, open2 and close2 can call it from different threads.
     */
    private synchronized void closeConnections() {
        if (DebugLogger.instance.isLoggable(Level.ALL)) DebugLogger.instance.info("[USB THREAD] Closing Connections...");
        this.connected = false;
        this.lock.lock();
        try {
            this.queueTail = this.queueHead = 0;
        } finally {
            this.lock.unlock();
        }
        if (this.connection != null) {
            if (DebugLogger.instance.isLoggable(Level.ALL)) DebugLogger.instance.info("[USB THREAD] Closing socket...");
            this.connection.close();
            this.connection = null;
        }
    }


    /**
     * Interrupts the previous instance's thread so its run loop exits and releases that
     * connection.
     */
    public UsbTransport() {
        if (UsbTransport.instance != null) UsbTransport.instance.interrupt();
        UsbTransport.instance = this;
    }


    /**
     * Sends data by repeating bulkTransfer on the remaining bytes, each call with a timeout of 500
     * ms plus 1 ms per 10 bytes left, e.g. 1000 bytes give 600 ms. Returns length once all are
     * sent, otherwise the 0 or negative count of the transfer that moved nothing. Needs the
     * connection opened through open2.
     */
    @Override
    public final int send2(final byte[] data, final int length) {
        int offset = 0;
        int count;
        do {
            count = this.connection.bulkTransfer(this.outEndpoint, data, offset, length - offset, 500 + (length - offset) / 10);
            if (count > 0) {
                if (DebugLogger.instance.isLoggable(Level.FINE)) {
                    DebugLogger.instance.fine(CommonUtils.hexDump(1, data, 0, count));
                } else if (DebugLogger.instance.isLoggable(Level.INFO)) {
                    DebugLogger.instance.info("send() bytes sent :" + count);
                }
                offset += count;
            }
            if (offset == length) return length;
        } while (count > 0);
        return count;
    }


    /**
     * Clears the static instance only if it still points here, closes the connection and
     * interrupts run so the thread ends; always returns 1.
     */
    @Override
    public final int close2() {
        if (this == UsbTransport.instance) {
            UsbTransport.instance = null;
        } else {
            DebugLogger.instance.severe("close() not the good one");
        }
        closeConnections();
        try {
            this.interrupt();
        } catch (Exception e) {
            DebugLogger.instance.severe("close() " + e);
        }
        return 1;
    }


    /**
     * Polls queue, sleeping 1 ms between checks when timeout is positive, until data arrives or
     * CommonUtils.isTimedOut says timeout has passed, then returns 0. With 10 bytes queued and
     * length 4 it copies 4 and advances queueHead; with length 20 it copies all 10 and resets both
     * indices.
     */
    @Override
    public final int receive(final byte[] buffer, final int offsetInBuffer, final int length, final int timeout, final boolean isSingleChar) {
        long start = System.currentTimeMillis();
        do {
            try {
                this.lock.lock();
                int result;
                if (this.queueTail - this.queueHead > 0) {
                    result = length;
                    if (length >= this.queueTail - this.queueHead) result = this.queueTail - this.queueHead;
                    System.arraycopy(this.queue, this.queueHead, buffer, offsetInBuffer, result);
                    this.queueHead += result;
                    if (this.queueHead == this.queueTail) this.queueTail = (this.queueHead = 0);
                    return result;
                }
            } finally {
                this.lock.unlock();
            }
            if (timeout > 0) CommonUtils.sleep(1);
        } while (!CommonUtils.isTimedOut(start, timeout));
        return 0;
    }


    @Override
    public final void flush() {
    }


    /**
     * Drops every queued byte, logging how many at WARNING, and returns 0.
     */
    @Override
    public final int discardInput() {
        this.lock.lock();
        try {
            if (this.queueTail - this.queueHead > 0 && DebugLogger.instance.isLoggable(Level.WARNING)) DebugLogger.instance.warning("[USB THREAD] trash() " + (this.queueTail - this.queueHead));
            this.queueTail = 0;
            this.queueHead = 0;
        } finally {
            this.lock.unlock();
        }
        return 0;
    }


    /**
     * Answers at once whether queue holds unread bytes.
     */
    @Override
    public final boolean waitForData(final int timeout) {
        long start = System.currentTimeMillis();
        try {
            this.lock.lock();
            return this.queueTail - this.queueHead > 0;
        } catch (Exception e) {
            DebugLogger.instance.severe("wait() available error..." + e);
            return false;
        } finally {
            this.lock.unlock();
        }
    }


    /**
     * Resets the connection and queue, then runs the full permission and connect sequence; returns
     * 1 if run claimed the interface, otherwise -1.
     */
    @Override
    public final int open2(final String address) {
        closeConnections();
        return (initConnection() ? 1 : -1);
    }


    @Override
    public final void run() {
        if (DebugLogger.instance.isLoggable(Level.ALL)) DebugLogger.instance.info("[USBClient] >> [USB THREAD] **************** RUN START ***********************");
        this.initFailed = false;
        this.connected = false;
        try {
            while (!this.isInterrupted()) {
                // A null connection means a first pass or a closeConnections call, so the device
                // is opened and the endpoints are chosen afresh.
                if (this.connection == null) {
                    this.connected = false;
                    this.initFailed = false;
                    this.connection = this.usbManager.openDevice(this.usbDevice);
                    if (this.connection != null) {
                        UsbInterface usbInterface = null;
                        this.outEndpoint = null;
                        this.inEndpoint = null;
                        final UsbDevice usbDevice = this.usbDevice;
                        // Interface and endpoint order depend on the reader model
                        if ((ContextHelper.isLayoutOne(usbDevice) || ((usbDevice.getVendorId() == 1504 || usbDevice.getVendorId() == 10355) && (usbDevice.getProductId() == 4608 || usbDevice.getProductId() == 12337))) && this.usbDevice.getInterfaceCount() > 1) {
                            // On this interface endpoint 0 is taken as out and endpoint 1 as in;
                            // the layout-three branch below uses the reverse.
                            usbInterface = this.usbDevice.getInterface(1);
                            if (usbInterface.getEndpointCount() > 1) {
                                this.outEndpoint = usbInterface.getEndpoint(0);
                                this.inEndpoint = usbInterface.getEndpoint(1);
                            }
                        } else if (ContextHelper.isLayoutThree(usbDevice) && this.usbDevice.getInterfaceCount() > 3) {
                            usbInterface = this.usbDevice.getInterface(3);
                            if (usbInterface.getEndpointCount() > 1) {
                                this.inEndpoint = usbInterface.getEndpoint(0);
                                this.outEndpoint = usbInterface.getEndpoint(1);
                            }
                        } else if (ContextHelper.isLayoutTwo(usbDevice) && this.usbDevice.getInterfaceCount() > 2) {
                            usbInterface = this.usbDevice.getInterface(2);
                            if (usbInterface.getEndpointCount() > 1) {
                                final UsbEndpoint endpoint = usbInterface.getEndpoint(0);
                                // Direction 128 is UsbConstants.USB_DIR_IN and 0 is USB_DIR_OUT,
                                // so the in and out roles follow the first endpoint's own
                                // direction.
                                if (endpoint.getDirection() == 128) {
                                    this.inEndpoint = endpoint;
                                    this.outEndpoint = usbInterface.getEndpoint(1);
                                } else if (endpoint.getDirection() == 0) {
                                    this.outEndpoint = endpoint;
                                    this.inEndpoint = usbInterface.getEndpoint(1);
                                }
                            }
                        } else if (ContextHelper.isLayoutZero(usbDevice) && this.usbDevice.getInterfaceCount() > 0) {
                            usbInterface = this.usbDevice.getInterface(0);
                            if (usbInterface.getEndpointCount() > 1) {
                                final UsbEndpoint endpoint = usbInterface.getEndpoint(0);
                                if (endpoint.getDirection() == 128) {
                                    this.inEndpoint = endpoint;
                                    this.outEndpoint = usbInterface.getEndpoint(1);
                                } else if (endpoint.getDirection() == 0) {
                                    this.outEndpoint = endpoint;
                                    this.inEndpoint = usbInterface.getEndpoint(1);
                                }
                            }
                        }
                        // Both endpoints must be found; claimInterface with force true may detach
                        // a kernel driver, and its result becomes connected.
                        if (this.outEndpoint != null && this.inEndpoint != null) {
                            this.connected = this.connection.claimInterface(usbInterface, true);
                        }
                    }
                    this.initFailed = true;
                    // Interrupting itself when not connected ends the outer loop, so run falls
                    // through to closeConnections.
                    if (!this.connected) this.interrupt();
                }
                while (!this.isInterrupted() && this.connected) {
                    // Asking for at most 32000 - queueTail bytes keeps the append in bounds, e.g.
                    // queueTail 31000 allows 1000; the 500 ms timeout lets the loop recheck
                    // interruption and connected.
                    final int result = this.connection.bulkTransfer(this.inEndpoint, this.readBuffer, 0, 32000 - this.queueTail, 500);
                    if (result > 0) {
                        if (DebugLogger.instance.isLoggable(Level.FINE)) {
                            DebugLogger.instance.fine(CommonUtils.hexDump(0, this.readBuffer, 0, result));
                        } else if (DebugLogger.instance.isLoggable(Level.INFO)) {
                            DebugLogger.instance.info("recv() bytes received :" + result);
                        }
                        try {
                            this.lock.lock();
                            // Appended under lock so receive never sees queueTail ahead of the
                            // copied bytes.
                            System.arraycopy(this.readBuffer, 0, this.queue, this.queueTail, result);
                            this.queueTail += result;
                        } finally {
                            this.lock.unlock();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the thread after logging at SEVERE; closeConnections still runs
            // below.
            if (DebugLogger.instance.isLoggable(Level.SEVERE)) {
                DebugLogger.instance.severe("[USB THREAD] >> Exception: " + e);
                e.printStackTrace();
            }
        }
        this.closeConnections();
        if (DebugLogger.instance.isLoggable(Level.ALL)) DebugLogger.instance.info("[USB THREAD] **************** RUN END ***********************");
    }


}
