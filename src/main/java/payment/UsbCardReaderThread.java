/*
 * Connects to a USB card reader and exposes it as a byte transport, using a background thread that
 * fills a shared receive buffer. open2 closes any earlier link and selects a device. It then gets
 * USB permission by blocking on a broadcast receiver, starts this thread and polls until run()
 * sets connected or connectAttempted. run() opens and connects the device, then reads chunks with
 * a 500 ms timeout into a 32000-byte buffer guarded by bufferLock. receive, waitForData and
 * discardInput drain that buffer on the caller's thread, and a static field tracks the newest
 * instance so that constructing another interrupts the previous one.
 */
package payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import app.interaction.DisplayMessage;
import app.interaction.MessageType;
import app.model.MessageCategory;
import connection.ConnectionException;
import usb.device.UsbDeviceSource;
import usb.device.UsbDeviceSource.UsbDeviceInfo;
import usbfinder.UsbDeviceFinder;

public final class UsbCardReaderThread extends Thread implements Transport {

	/**
	 * Shared by all instances and replaced on each openUsbConnection call; requestUsbPermission
	 * waits on this receiver's monitor, and unregisters it on both paths, so it must be registered
	 * first.
	 */
	private static BroadcastReceiver receiver;
	private static PendingIntent permissionIntent;
	/**
	 * Newest instance; the constructor interrupts the previous one so its run loop, which checks
	 * isInterrupted, ends.
	 */
	private static UsbCardReaderThread current;

	private UsbDeviceSource connection;
	private UsbDeviceInfo selectedDevice;
	/**
	 * connectRequested is set by the caller and consumed by run(); connected and connectAttempted
	 * are results run() publishes; volatile so the caller's polling loop sees writes from the run
	 * thread.
	 */
	private volatile boolean connectRequested;
	private volatile boolean connectAttempted;
	private volatile boolean connected;

	/**
	 * Pending bytes lie from readOffset (inclusive) to writeOffset (exclusive); both return to 0
	 * once drained.
	 */
	private final byte receiveBuffer[];
	private int readOffset;
	private int writeOffset;
	private final ReentrantLock bufferLock;

	public UsbCardReaderThread() {
		this.connection = null;
		this.selectedDevice = null;
		this.connectRequested = false;
		this.connected = false;
		this.connectAttempted = false;
		this.receiveBuffer = new byte[32000];
		this.readOffset = 0;
		this.writeOffset = 0;
		this.bufferLock = new ReentrantLock();
		if (current != null) {
			current.interrupt();
		}
		current = this;
	}

	/**
	 * Returns true at once if permission is already held; otherwise requests it, blocks until the
	 * receiver's monitor is notified or the thread is interrupted, and returns whatever the
	 * manager then reports.
	 */
	private static boolean requestUsbPermission(UsbDevice device) {
		boolean bool = false;
		UsbManager manager = (UsbManager) NepLib.appContext.getSystemService(Context.USB_SERVICE);
		if (manager.hasPermission(device)) {
			DebugLogger.instance.info((new StringBuilder("[USB PAX THREAD] permission already granted for USB device: ")).append(device).toString());
			NepLib.appContext.unregisterReceiver(receiver);
			bool = true;
		} else {
			DebugLogger.instance.info((new StringBuilder("[USB PAX THREAD] requesting permission for USB device: ")).append(device).toString());
			// The request is made while holding the receiver's monitor, so a notify on that
			// monitor from another thread cannot run until wait() releases it.
			synchronized (receiver) {
				manager.requestPermission(device, permissionIntent);
				try {
					// wait for the answer to the permission request
					receiver.wait();
				} catch (InterruptedException e) {
					// stop waiting and check the permission as it stands
				}
			}
			NepLib.appContext.unregisterReceiver(receiver);
			return manager.hasPermission(device);
		}
		return bool;
	}

	private boolean openUsbConnection() {
		DebugLogger.instance.info("[USB PAX THREAD] Init USB connection...");
		UsbDeviceInfo dev = null;
		try {
			connection = UsbDeviceFinder.getInstance(NepLib.appContext).getSource();
			ArrayList<UsbDeviceInfo> deviceList = connection.getDeviceInfos();
			if (DebugLogger.instance.isLoggable(Level.INFO)) {
				DebugLogger.instance.info("[USB PAX THREAD] getUSBDevice() + dev count = " + deviceList.size());
			}
			// Selection rule: the first device whose upper-cased product name equals one of the
			// four listed names wins and stops the scan; otherwise the first connected device seen
			// is kept. Example: [A connected, unnamed; B named Q25] picks B, while [A
			// disconnected; C connected] picks C.
			if (deviceList.size() != 0) {
				for (UsbDeviceInfo device : deviceList) {
					if (DebugLogger.instance.isLoggable(Level.INFO)) {
						DebugLogger.instance.info("[USB PAX THREAD] dName: " + device.getDevice().getDeviceName());
						DebugLogger.instance.info("[USB PAX THREAD] vid: " + device.getDevice().getVendorId());
						DebugLogger.instance.info("[USB PAX THREAD] pid: " + device.getDevice().getProductId());
						DebugLogger.instance.info("interface num = " + device.getInterfaces().size());
						for (UsbInterface usbInterface : device.getInterfaces()) {
								DebugLogger.instance.info("[USB PAX THREAD] usbInterface-getInterfaceClass : " + usbInterface.getInterfaceClass());
								DebugLogger.instance.info("[USB PAX THREAD] usbInterface-getInterfaceSubclass : " + usbInterface.getInterfaceSubclass());
								DebugLogger.instance.info("[USB PAX THREAD] usbInterface-getInterfaceProtocol : " + usbInterface.getInterfaceProtocol());
						}
					}
					UsbDevice usbDevice = device.getDevice();

					if ((((((usbDevice.getProductName() != null && usbDevice
							.getProductName().toUpperCase(Locale.getDefault())
							.contentEquals("S300")) || (usbDevice
							.getProductName() != null && usbDevice
							.getProductName().toUpperCase(Locale.getDefault())
							.contentEquals("Q30"))) || (usbDevice
							.getProductName() != null && usbDevice
							.getProductName().toUpperCase(Locale.getDefault())
							.contentEquals("Q25"))) || (usbDevice
							.getProductName() != null && usbDevice
							.getProductName().toUpperCase(Locale.getDefault())
							.contentEquals("Q10A"))))) {
						dev = device;
						break;
					} else if (dev == null && device.isConnected()) {
						dev = device;
					}
				}
			}
			selectedDevice = dev;

			if (selectedDevice != null) {

				// Opened once here with no extra arguments; run() opens it again before connect().
				connection.open(selectedDevice.getDevice(), null, 0);

				DisplayMessage messVerifyUSBAuthorisation = new DisplayMessage(
						MessageType.MESSAGE, "Vérification autorisation de connexion USB...", MessageCategory.POSMATE_CONNECTION);
				NepLib.callback.onUiRequest(messVerifyUSBAuthorisation);

				// A fresh receiver is registered for each attempt because requestUsbPermission
				// unregisters it whichever way it returns.
				receiver = new UsbPermissionReceiver(this);
				IntentFilter filter = new IntentFilter("com.nepting.mpos.USB_PERMISSION");
				NepLib.appContext.registerReceiver(receiver, filter);
				
				Intent intent = new Intent("com.nepting.mpos.USB_PERMISSION");
				permissionIntent = PendingIntent.getBroadcast(NepLib.appContext, 0, intent, 0);
				
				if (requestUsbPermission(selectedDevice.getDevice())) {
					DisplayMessage messEstablishUSBConnection = new DisplayMessage(
							MessageType.MESSAGE, "Connexion au lecteur via USB...", MessageCategory.POSMATE_CONNECTION);
					NepLib.callback.onUiRequest(messEstablishUSBConnection);
					DebugLogger.instance.warning("[USB PAX THREAD] initUSBCardReaderClient() Start thread");
					try {
						// connectAttempted is cleared before connectRequested is raised so the
						// wait loop below cannot end on the result of an earlier attempt. A thread
						// can be started only once, so start() on a finished thread throws
						// IllegalThreadStateException; the catch marks the attempt as done so the
						// loop ends.
						connectAttempted = false;
						connectRequested = true;
						if (!isAlive()) {
							start();
						}
					} catch (Exception e) {
						DebugLogger.instance.severe("[USB PAX THREAD] initUSBCardReaderClient() "+ e);
						connectAttempted = true;
					}
					// wait for connection
					while (!connected && !connectAttempted) {
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (connected) {
						return true;
					}
					// On failure a message is shown and the caller is held for one second before
					// false is returned.
					DisplayMessage messEchecConnexionUSB = new DisplayMessage(
							MessageType.MESSAGE, "Echec de la connexion USB", MessageCategory.POSMATE_CONNECTION);
					NepLib.callback.onUiRequest(messEchecConnexionUSB);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					return false;
				}else {
					DisplayMessage messEchecConnexionUSB = new DisplayMessage(
							MessageType.MESSAGE, "Connexion USB non autorisée", MessageCategory.POSMATE_CONNECTION);
					NepLib.callback.onUiRequest(messEchecConnexionUSB);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			DebugLogger.instance.severe("[USB PAX THREAD] >> Exception: " + e);
		}
		return false;
	}

	/**
	 * Empties the buffer under the lock and disconnects; clearing connected also ends run()'s read
	 * loop.
	 */
	private synchronized void closeConnections() {
		if (DebugLogger.instance.isLoggable(Level.INFO)) {
			DebugLogger.instance.info("[USB PAX THREAD] Closing Connections...");
		}
		bufferLock.lock();
		try {
			readOffset = 0;
			writeOffset = 0;
		} finally {
			bufferLock.unlock();
		}
		if (connection != null) {
			if (DebugLogger.instance.isLoggable(Level.INFO)) {
				DebugLogger.instance.info("[USB PAX THREAD] Closing socket...");
			}

			try {
				connection.disconnect();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
		connected = false;
	}

	@Override
	public final int send2(byte data[], int datalen) {
		byte dataToSend[] = data;
		if (datalen != data.length) {
			dataToSend = Arrays.copyOfRange(data, 0, datalen);
		}

		try {
			connection.write(dataToSend);
		} catch (Exception e) {
			DebugLogger.instance.severe("[USB PAX THREAD] send() " + e);
			if (open2(null) <= 0) {
				return -1;
			}
			try {
				connection.write(dataToSend);
			} catch (Exception e2) {
				DebugLogger.instance.severe("[USB PAX THREAD] send() second attempt " + e2);
				return -1;
			}
		}
		if (DebugLogger.instance.isLoggable(Level.FINE)) {
			DebugLogger.instance.fine((new StringBuilder("[USB PAX THREAD] ")).append(CommonUtils.toHexTrace(1, data, 0, datalen)).toString());
		} else if (DebugLogger.instance.isLoggable(Level.INFO)) {
			DebugLogger.instance.info("[USB PAX THREAD] send() bytes sent :" + datalen);
		}

		return datalen;
	}

	@Override
	public final int close2() {
		if (this == current) {
			current = null;
		} else {
			DebugLogger.instance.severe("[USB PAX THREAD] close() not the good one");
		}
		closeConnections();
		try {
			interrupt();
		} catch (Exception e) {
			DebugLogger.instance.severe("[USB PAX THREAD] close() " + e);
		}

		return 1;
	}

	@Override
	public final int receive(byte buffer[], int offset, int datalen, int timeout, boolean alwaysOn) {
		long timems = System.currentTimeMillis();
		do {
			try {
				bufferLock.lock();
				if (writeOffset - readOffset > 0) {
					if (datalen >= writeOffset - readOffset) {
						datalen = writeOffset - readOffset;
					}
					System.arraycopy(receiveBuffer, readOffset, buffer, offset, datalen);
					readOffset += datalen;
					if (readOffset == writeOffset) {
						readOffset = 0;
						writeOffset = 0;
					}
					return datalen;
				}
			} finally {
				bufferLock.unlock();
			}
			if (timeout > 0) {
				CommonUtils.sleep(1);
			}
		} while (!CommonUtils.isTimeoutElapsed(timems, timeout));

		return 0;
	}

	@Override
	public final void flush() {

	}

	@Override
	public final int discardInput() {
		if (writeOffset - readOffset > 0 && DebugLogger.instance.isLoggable(Level.WARNING)) {
			DebugLogger.instance.warning((new StringBuilder("[USB PAX THREAD] trash() ")).append(writeOffset - readOffset).toString());
		}
		bufferLock.lock();
		try {
			readOffset = writeOffset = 0;
		} finally {
			bufferLock.unlock();
		}
		return 0;
	}

	@Override
	public final boolean waitForData(int timeout) {
		int available = 0;
		long timems = System.currentTimeMillis();

		do {
			try {
				bufferLock.lock();
				try {
					available = writeOffset - readOffset;
				} finally {
					bufferLock.unlock();
				}
			} catch (Exception e) {
				DebugLogger.instance.severe("[USB PAX THREAD] wait() available error..." + e);
			}
			if (available <= 0 && timeout > 0) {
				CommonUtils.sleep(1);
			}
		} while (available <= 0 && !CommonUtils.isTimeoutElapsed(timems, timeout));
		if (available <= 0) {
			return false;
		}

		return true;
	}

	@Override
	public final int open2(String address) {
		closeConnections();
		if (openUsbConnection()) {
			return 1;
		}
		return -1;
	}

	@Override
	public final void run() {
		if (DebugLogger.instance.isLoggable(Level.INFO)) {
			DebugLogger.instance.info("[USB PAX THREAD] **************** RUN START ***********************");
		}

		connectAttempted = false;
		connected = false;
		// Without a selected device the attempt is marked finished so the waiting caller stops
		// polling.
		if (selectedDevice == null) {
			connectAttempted = true;
			return;
		}

		try {
			// While idle it checks for a request every 100 ms; an interrupt during that sleep
			// throws and leaves through the outer catch.
			while (!isInterrupted()) {
				if (!connectRequested) {
					Thread.sleep(100L);
				} else {
					
					connectRequested = false;
					connected = false;
					connectAttempted = false;
					connection.open(selectedDevice.getDevice(), null, 0);

					try {
						if (DebugLogger.instance.isLoggable(Level.INFO)) {
							DebugLogger.instance.info("[USB PAX THREAD] Trying to connect");
						}
						connection.connect();
						if (DebugLogger.instance.isLoggable(Level.INFO)) {
							DebugLogger.instance.info("[USB PAX THREAD] Connect OK");
						}
						connected = true;
					} catch (Exception e) {
						if (DebugLogger.instance.isLoggable(Level.SEVERE)) {
							DebugLogger.instance.severe((new StringBuilder("[USB PAX THREAD] Connection :")).append(e).toString());
						}
					}
					// Set after connected, so once the caller sees connectAttempted the value of
					// connected is already final.
					connectAttempted = true;
					if (connected) {
						// The read loop ends on interrupt or when closeConnections clears
						// connected; a failed read is logged and retried after one second.
						connection.setTimeout(500);
						do {
							if (isInterrupted() || !connected) {
								break;
							}
							try {
								byte data[] = connection.read();
								if (data != null && data.length > 0) {
									if (DebugLogger.instance.isLoggable(Level.FINE)) {
										DebugLogger.instance.fine(CommonUtils.toHexTrace(0, data, 0, data.length));
									} else if (DebugLogger.instance
											.isLoggable(Level.INFO)) {
										DebugLogger.instance.info((new StringBuilder("recv() bytes received :")).append(data.length).toString());
									}
									try {
										bufferLock.lock();
										// When a chunk would not fit after writeOffset, pending
										// bytes are shifted to the start. Example: readOffset
										// 31000, writeOffset 31900 and a 200-byte chunk move 900
										// bytes to index 0, so writeOffset becomes 900 and then
										// 1100.
										if (readOffset > 0 && writeOffset + data.length > receiveBuffer.length) {
											int pending = writeOffset - readOffset;
											System.arraycopy(receiveBuffer, readOffset, receiveBuffer, 0, pending);
											readOffset = 0;
											writeOffset = pending;
										}
										// Whatever still does not fit is dropped and its count
										// logged.
										int count = Math.min(data.length, receiveBuffer.length - writeOffset);
										if (count < data.length) {
											DebugLogger.instance.severe((new StringBuilder("[USB PAX THREAD] receive buffer full, bytes dropped :")).append(data.length - count).toString());
										}
										System.arraycopy(data, 0, receiveBuffer,writeOffset, count);
										writeOffset += count;
									} finally {
										bufferLock.unlock();
									}
								} else {
									CommonUtils.sleep(10);
								}
							} catch (Exception ex) {
								DebugLogger.instance.severe((new StringBuilder("[USB PAX THREAD] >> Exception: "))
										.append(ex).toString());
								CommonUtils.sleep(1000);
							}
						} while (true);
					}
				}
			}
		} catch (Exception e) {
			if (DebugLogger.instance.isLoggable(Level.SEVERE)) {
				DebugLogger.instance.severe((new StringBuilder("[USB PAX THREAD] >> Exception: ")).append(e).toString());
				e.printStackTrace();
			}
		}

		// Releases the device and clears the selection once the loop ends for any reason.
		closeConnections();
		connection = null;
		selectedDevice = null;

		if (DebugLogger.instance.isLoggable(Level.ALL)) {
			DebugLogger.instance.info("[USB PAX THREAD] **************** RUN END ***********************");
		}
	}
}
