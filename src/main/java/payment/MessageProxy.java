/*
 * Bridges a framed link (a BlockProtocol over a Transport) to the rest of the program. Outgoing
 * messages go through send, while a thread started by the constructor reads incoming frames and
 * either queues them for receive or answers them itself. A PosRequest send blocks until the peer
 * returns a PosStatus. SrvRequest frames are served through a web client cached per URL, and
 * WebRequest frames through an HTTP GET whose body is forwarded over the link. proxyLock
 * serialises channel use between send, run and stop, and queueLock guards pendingMessages.
 */
package payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class MessageProxy implements Runnable {
	/**
	 * Millisecond timestamp of recent link activity, refreshed on received frames, acknowledged
	 * sends and around web calls; it is set to 0 while a SrvResponse is sent and during an HTTP
	 * download.
	 */
	public static volatile long lastMessageTime;
	/**
	 * Checked by run after each pass; stop sets it and then joins the thread.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Held by send, by each pass of run and by stop, so only one of them uses channel at a time
	 * and run cannot read the status frames send is waiting for.
	 */
	private final ReentrantLock proxyLock = new ReentrantLock();
	/**
	 * Guards pendingMessages, which holds PosResponse and EftRequest frames queued by run, oldest
	 * first; clearPending, receive and run all hold it while touching the list.
	 */
	public final ReentrantLock queueLock = new ReentrantLock();
	public final List<NepMessage> pendingMessages = new ArrayList<NepMessage>();
	private Thread thread = null;
	/**
	 * One web client per WEB_SERVICE_URL, created on first use and reused afterwards; only run
	 * touches it.
	 */
	private final Map<String, NepWebClient> clients = new HashMap<String, NepWebClient>();
	private BlockProtocol channel;
	private final Transport connection;
	private boolean sslEnabled;
	/**
	 * Server transaction state copied from the latest SrvRequest, read by isTransactionCompleted
	 * and reset by clearSession.
	 */
	private static String srvMessageType;
	private static String srvSubMessageType;
	private static String srvTrsStatus;
	/**
	 * Set when a web-service call returns zero bytes, including the empty array given back on
	 * timeout; read and cleared by consumeEmptyReply.
	 */
	private static boolean emptyReply;

	/**
	 * The thread starts here, so frames may be read as soon as the constructor returns; stop ends
	 * it.
	 */
	public MessageProxy(final Transport transport, final boolean sslOption) {
		this.channel = new BlockProtocol(transport);
		this.connection = transport;
		this.sslEnabled = sslOption;
		this.stopRequested = false;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Fetches url into byteArrayOutputStream and maps the outcome to a ConnectionResult: a
	 * malformed URL gives WRONG_URL, and any I/O error or HTTP status of 400 or more gives
	 * CONNECTION_FAILED. The listener argument is not read.
	 */
	private static ConnectionResult downloadHttpFile(String url, final int connectionTimeout, final ByteArrayOutputStream byteArrayOutputStream, final DownloadListener listener) {
		DebugLogger.instance.info("downloadHttpFile() url: " + url + ";timeout: " + connectionTimeout);
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		try {
			final URL url2 = new URL(url);
			if (url.toUpperCase().startsWith("HTTPS")) {
				final HttpsURLConnection connection = (HttpsURLConnection) url2.openConnection();
				connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				urlConnection = connection;
			} else {
				urlConnection = (HttpURLConnection) url2.openConnection();
			}
			// One value bounds both connecting and each read, so a 3000 ms timeout applies to each
			// separately.
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(connectionTimeout);
			urlConnection.connect();
			// Turning an error status into an IOException routes it to the CONNECTION_FAILED
			// branch.
			if (urlConnection.getResponseCode() >= 400) {
				throw new IOException();
			}
			DebugLogger.instance.info("downloadHttpFile() Save reply into expected file");
			inputStream = urlConnection.getInputStream();
			// Copies the body in chunks of up to 4096 bytes until read returns -1 at end of
			// stream.
			final byte[] buffer = new byte[4096];
			while (true) {
				final int n = inputStream.read(buffer);
				if (n == -1) {
					break;
				}
				byteArrayOutputStream.write(buffer, 0, n);
			}
			return ConnectionResult.SUCCEEDED;
		} catch (MalformedURLException e) {
			DebugLogger.instance.severe("downloadHttpFile() Wrong web service URL: " + e.getMessage());
			return ConnectionResult.WRONG_URL;
		} catch (IOException e) {
			DebugLogger.instance.severe("downloadHttpFile() Failed to connect to web service: " + e.getMessage());
			return ConnectionResult.CONNECTION_FAILED;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					DebugLogger.instance.severe("downloadHttpFile() Failed to close IO streams");
				}
			}
		}

	}

	/**
	 * After this, isTransactionCompleted returns false until another SrvRequest sets the fields
	 * again.
	 */
	public static void clearSession() {
		MessageProxy.srvMessageType = null;
		MessageProxy.srvSubMessageType = null;
		MessageProxy.srvTrsStatus = null;
	}

	/**
	 * Runs the call on a ProcessThread and waits at most timeoutInMs plus one second; for example,
	 * 5000 ms waits up to 6000 ms. An error from the thread is rethrown as a RuntimeException. An
	 * unfinished thread is interrupted and an empty array is returned, which run records as an
	 * empty reply.
	 */
	private byte[] sendWithTimeout(final NepWebClient nepClient, final byte[] content, final boolean zipped, final int timeoutInMs) {
		final ProcessThread thread = new ProcessThread(this, nepClient, content, zipped, timeoutInMs);
		thread.start();
		try {
			thread.join(timeoutInMs + 1000);
		} catch (InterruptedException e) {
			DebugLogger.instance.severe("send() Interrupted" + e);
		}
		if (thread.error != null) {
			DebugLogger.instance.severe("send() Exception during sendWithTimeout " + thread.error);
			throw new RuntimeException(thread.error);
		}
		if (thread.finished) {
			return thread.result;
		}
		DebugLogger.instance.severe("send() sending thread is blocked ? " + thread.error);
		thread.interrupt();
		return new byte[0];
	}

	/**
	 * True only when the last SrvRequest carried sub-type "Completion" and transaction status "1";
	 * a null field gives false.
	 */
	public static boolean isTransactionCompleted() {
		return MessageProxy.srvSubMessageType != null && "Completion".contentEquals(MessageProxy.srvSubMessageType) && MessageProxy.srvTrsStatus != null && "1".contentEquals(MessageProxy.srvTrsStatus);
	}

	/**
	 * Returns the flag and clears it, so each empty reply is reported once.
	 */
	public static boolean consumeEmptyReply() {
		if (!MessageProxy.emptyReply) {
			return false;
		}
		MessageProxy.emptyReply = false;
		return true;
	}

	/**
	 * Drops every queued frame and logs it. send calls this for a PosRequest so that responses
	 * left from earlier requests are not taken as answers to the new one.
	 */
	private void clearPending() {
		this.queueLock.lock();
		try {
			for (final NepMessage message : this.pendingMessages) {
				DebugLogger.instance.severe("[Proxy] clearMessageVector() this message will never be read " + message.fields);
			}
			this.pendingMessages.clear();
		} finally {
			this.queueLock.unlock();
		}
	}

	/**
	 * Encodes message as ISO-8859-1, sends it with frame type 4 and returns the channel's result,
	 * or 0 when MESSAGE_NAME is missing or the request went unacknowledged. Other messages return
	 * straight after sending. A PosRequest first empties the queue and is marked PROXY_V=1, then
	 * waits for its PosStatus.
	 */
	public final int send(final NepMessage message) {
		int generation = 0;
		int flag = 0;
		this.proxyLock.lock();
		try {
			final String nepFrameTypeName = message.getFieldAt("MESSAGE_NAME", 0);
			// flag -1 skips both sending and waiting, so generation stays 0.
			if (nepFrameTypeName == null || nepFrameTypeName.isEmpty()) {
				DebugLogger.instance.severe("[Proxy] send() wrong message as MESSAGE_NAME is mandatory");
				flag = -1;
			} else {
				if (nepFrameTypeName.contentEquals("PosRequest")) {
					flag = 1;
					this.clearPending();
					message.setField("PROXY_V", "1");
				}
				try {
					generation = this.channel.send(message.fields.getBytes("ISO-8859-1"), (byte) 4);
				} catch (UnsupportedEncodingException e) {
					generation = this.channel.send(message.fields.getBytes(), (byte) 4);
				}
				// A request waits for its status, answering and resending when an old response arrives
				while (generation > 0 && flag != 0) {
					// Each wait lasts up to 3500 ms; a null result means nothing arrived and ends
					// the loop with generation 0.
					final byte[] received = this.channel.receive(3500);
					boolean status = false;
					if (received != null) {
						final NepMessage replyMessage = new NepMessage();
						try {
							replyMessage.fields = new String(received, "ISO-8859-1");
						} catch (UnsupportedEncodingException e) {
							replyMessage.fields = new String(received);
						}
						final String frameTypeName = replyMessage.getField("MESSAGE_NAME");
						if (frameTypeName != null && frameTypeName.contentEquals("PosStatus")) {
							final String ackStatus = replyMessage.getField("GLOBAL_STATUS");
							if (ackStatus != null && ackStatus.contentEquals("1")) {
								status = true;
								if (DebugLogger.instance.isLoggable(Level.FINE)) {
									DebugLogger.instance.fine("[Proxy] send() Message acknowledged");
								}
								MessageProxy.lastMessageTime = System.currentTimeMillis();
							} else {
								DebugLogger.instance.severe("[Proxy] send() Message has not been acknowledged");
								// A GLOBAL_STATUS other than "1" counts as not acknowledged;
								// generation 0 ends the loop and reports failure.
								generation = 0;
							}
						} else if (frameTypeName != null && frameTypeName.contentEquals("PosResponse")) {
							DebugLogger.instance.severe("[Proxy] send() We received a response of an old request");
							// The stale response is acknowledged the same way run does it, with
							// its own MESSAGE_TYPE and MESSAGE_ID.
							final NepMessage statusMessage = new NepMessage();
							statusMessage.setField("MESSAGE_NAME", "PosStatus");
							statusMessage.setField("MESSAGE_TYPE", replyMessage.getField("MESSAGE_TYPE"));
							statusMessage.setField("MESSAGE_ID", replyMessage.getField("MESSAGE_ID"));
							statusMessage.setField("GLOBAL_STATUS", "1");
							try {
								this.channel.send(statusMessage.fields.getBytes("ISO-8859-1"), (byte) 4);
							} catch (UnsupportedEncodingException e) {
								this.channel.send(statusMessage.fields.getBytes(), (byte) 4);
							}
							final String orgAckStatus = replyMessage.getField("GLOBAL_STATUS");
							// If the old response did not report status 1, the current request is
							// resent and the loop waits again. If it did, the request is given up
							// with 0, since it may already have been carried out.
							if (orgAckStatus == null || !orgAckStatus.contentEquals("1")) {
								try {
									generation = this.channel.send(message.fields.getBytes("ISO-8859-1"), (byte) 4);
								} catch (UnsupportedEncodingException e) {
									generation = this.channel.send(message.fields.getBytes(), (byte) 4);
								}
							} else {
								DebugLogger.instance.severe("[Proxy] send() The request was successful there is a doublon possibility");
								generation = 0;
							}
						} else {
							// The frame is dropped and waiting goes on, because status stays false
							// and flag returns to 1.
							DebugLogger.instance.severe("[Proxy] send() wrong message received while waiting status. This message is lost forever...");
						}
					} else {
						generation = 0;
					}
					flag = (status ? 0 : 1);
				}
			}
		} finally {
			this.proxyLock.unlock();
		}
		return generation;
	}

	/**
	 * Polls the queue about every millisecond until a message is taken or CommonUtils.hasElapsed
	 * reports the timeout, then copies the oldest message's fields into out_message. Returns 1
	 * when a message was taken, else 0. A timeout of 0 skips the sleep between checks.
	 */
	public final int receive(final NepMessage out_message, final int timeoutInMs) {
		boolean status = false;
		final long start = System.currentTimeMillis();
		do {
			this.queueLock.lock();
			if (!this.pendingMessages.isEmpty()) {
				final NepMessage em = this.pendingMessages.get(0);
				this.pendingMessages.remove(0);
				out_message.fields = em.fields;
				status = true;
			}
			this.queueLock.unlock();
			if (!status && timeoutInMs != 0) {
				CommonUtils.sleep(1);
			}
		} while (!status && !CommonUtils.hasElapsed(start, timeoutInMs));
		return status ? 1 : 0;
	}

	/**
	 * Stops the thread when the object is collected; because stop joins, this waits for the
	 * current pass of run to end.
	 */
	@Override
	public final void finalize() {
		this.stop();
		try {
			super.finalize();
		} catch (Throwable e) {
			DebugLogger.instance.severe("[Proxy] finalize() " + e);
		}
	}

	/**
	 * Signals run, waits for it to end, then drops the channel under proxyLock and empties the
	 * queue. Once thread is null, the join is skipped.
	 */
	public final void stop() {
		final Thread thread = this.thread;
		if (thread != null) {
			this.stopRequested = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.thread = null;
		}
		this.proxyLock.lock();
		if (this.channel != null) {
			this.channel = null;
		}
		this.proxyLock.unlock();
		this.clearPending();
	}

	@Override
	public final void run() {
		try {
			DebugLogger.instance.info("[Proxy] run() Started");
			// Each pass takes proxyLock, handles at most one frame, releases the lock and sleeps 1
			// ms, which lets send take the lock between passes.
			do {
				try {
					this.proxyLock.lock();
					// waitForData(0) is called with zero, so a pass with no data pending goes
					// straight to the unlock and sleep.
					if (!this.stopRequested && this.connection != null && this.connection.waitForData(0)) {
						DebugLogger.instance.info("[Proxy] run() something received");
						final byte[] receivedBytes = this.channel.receive(1);
						if (receivedBytes != null) {
							DebugLogger.instance.info("[Proxy] run() message received");
							final NepMessage message = new NepMessage();
							try {
								message.fields = new String(receivedBytes, "ISO-8859-1");
							} catch (UnsupportedEncodingException e) {
								message.fields = new String(receivedBytes);
							}
							MessageProxy.lastMessageTime = System.currentTimeMillis();
							final String nepFrameTypeName = message.getField("MESSAGE_NAME");
							if (nepFrameTypeName == null) {
								DebugLogger.instance.severe("[Proxy] dealMessage() No MESSAGE_NAME !");
							} else if (nepFrameTypeName.contentEquals("PosStatus")) {
								DebugLogger.instance.severe("[Proxy] dealMessage() PosStatus received by the proxy...");
							} else if (nepFrameTypeName.contentEquals("PosResponse") || nepFrameTypeName.contentEquals("EftRequest")) {
								if (nepFrameTypeName.contentEquals("PosResponse")) {
									final NepMessage status = new NepMessage();
									status.setField("MESSAGE_NAME", "PosStatus");
									status.setField("MESSAGE_TYPE", message.getField("MESSAGE_TYPE"));
									status.setField("MESSAGE_ID", message.getField("MESSAGE_ID"));
									status.setField("GLOBAL_STATUS", "1");
									try {
										this.channel.send(status.fields.getBytes("ISO-8859-1"), (byte) 4);
									} catch (UnsupportedEncodingException e) {
										this.channel.send(status.fields.getBytes(), (byte) 4);
									}
								}
								final NepMessage messageToKeep = new NepMessage();
								messageToKeep.fields = message.fields;
								this.queueLock.lock();
								this.pendingMessages.add(messageToKeep);
								this.queueLock.unlock();
							} else if (nepFrameTypeName.contentEquals("SrvRequest")) {
								// Answered with a SrvResponse of the same MESSAGE_TYPE, whose
								// GLOBAL_STATUS is 1 when the web call returned data and 4
								// otherwise. Only MESSAGE_TYPE CallWS, with a URL, a TIMEOUT and
								// DATA or DATA_ZLA present, makes a call.
								boolean zipped = false;
								boolean success = false;
								final String replyType = message.getField("MESSAGE_TYPE");
								final String replyTypeUrl = message.getField("WEB_SERVICE_URL");
								final String replyTypeTimeout = message.getField("TIMEOUT");
								String requestData = message.getField("DATA");
								// DATA wins when both are present. DATA_ZLA is used only without
								// DATA and marks the exchange as zipped, so the answer also goes
								// back in DATA_ZLA.
								if (requestData == null) {
									requestData = message.getField("DATA_ZLA");
									if (requestData != null) {
										zipped = true;
									}
								}
								MessageProxy.srvMessageType = message.getField("SRV_MESSAGE_TYPE");
								// When SRV_MESSAGE_TYPE is absent, the sub-type and status keep
								// the values from an earlier request.
								if (MessageProxy.srvMessageType != null) {
									MessageProxy.srvSubMessageType = message.getField("SRV_SUB_MESSAGE_TYPE");
									MessageProxy.srvTrsStatus = message.getField("SRV_TRS_STATUS");
								}
								final NepMessage replyMessage2 = new NepMessage();
								replyMessage2.setField("MESSAGE_NAME", "SrvResponse");
								replyMessage2.setField("MESSAGE_TYPE", replyType);
								if (replyType != null && replyType.contentEquals("CallWS")) {
									if (replyTypeUrl != null && replyTypeTimeout != null && requestData != null) {
										NepWebClient nepClient = this.clients.get(replyTypeUrl);
										if (nepClient == null) {
											final String[] urls = new String[1];
											urls[0] = replyTypeUrl;
											nepClient = new NepWebClient(urls, 1, null, this.sslEnabled);
											this.clients.put(replyTypeUrl, nepClient);
										}
										byte[] sData2;
										try {
											sData2 = requestData.getBytes("ISO-8859-1");
										} catch (UnsupportedEncodingException e) {
											sData2 = requestData.getBytes();
										}
										// A TIMEOUT that does not parse, such as "abc", leaves the
										// default from TransactionTypes.timeout.
										int timeout = TransactionTypes.timeout;
										try {
											timeout = Integer.parseInt(replyTypeTimeout);
										} catch (Exception e) {
											DebugLogger.instance.severe("[Proxy] timeout " + replyTypeTimeout + " " + e);
										}
										try {
											MessageProxy.lastMessageTime = System.currentTimeMillis();
											// Cleared first so the flag reflects only this call. A
											// zero-length answer sets it and still counts as
											// success.
											MessageProxy.emptyReply = false;
											final byte[] response = this.sendWithTimeout(nepClient, sData2, zipped, timeout);
											MessageProxy.lastMessageTime = System.currentTimeMillis();
											if (response != null) {
												if (response.length == 0) {
													MessageProxy.emptyReply = true;
												}
												final String responseStr = new String(response, "ISO-8859-1");
												if (zipped) {
													replyMessage2.setField("DATA_ZLA", responseStr);
												} else {
													replyMessage2.setField("DATA", responseStr);
												}
												success = true;
											}
										} catch (Exception e) {
											// Any exception from the call, including one rethrown
											// from the worker thread, leaves success false and the
											// reply status 4.
											DebugLogger.instance.severe("[Proxy] dealMessage() " + e);
										}
									} else {
										DebugLogger.instance.severe("[Proxy] dealMessage() mandatory parameter missing");
									}
								} else {
									DebugLogger.instance.severe("[Proxy] dealMessage() bad MESSAGE_TYPE " + replyType);
								}
								if (success) {
									replyMessage2.setField("GLOBAL_STATUS", "1");
								} else {
									replyMessage2.setField("GLOBAL_STATUS", "4");
								}
								byte[] sData;
								try {
									sData = replyMessage2.fields.getBytes("ISO-8859-1");
								} catch (UnsupportedEncodingException e) {
									sData = replyMessage2.fields.getBytes();
								}
								// lastMessageTime stays 0 only while this reply is sent, then it
								// is refreshed.
								MessageProxy.lastMessageTime = 0L;
								this.channel.send(sData, (byte) 4);
								MessageProxy.lastMessageTime = System.currentTimeMillis();
							} else if (nepFrameTypeName.contentEquals("WebRequest")) {
								// For HttpGet, the TIMEOUT field is parsed as milliseconds (3000
								// when missing or invalid) and the URL field is downloaded; a
								// missing or empty URL gives WRONG_URL without connecting.
								final String replyType = message.getField("MESSAGE_TYPE");
								final String replyTypeUrl = message.getField("TIMEOUT");
								final String replyTypeTimeout = message.getField("URL");
								int httpConnectSuccess = -1;
								if (replyType != null && replyType.contentEquals("HttpGet")) {
									int timeout2;
									try {
										timeout2 = Integer.parseInt(replyTypeUrl);
									} catch (Exception e) {
										timeout2 = 3000;
									}
									MessageProxy.lastMessageTime = 0L;
									final ByteArrayOutputStream baos = new ByteArrayOutputStream();
									ConnectionResult cr = ConnectionResult.WRONG_URL;
									if (replyTypeTimeout != null && !replyTypeTimeout.isEmpty()) {
										cr = downloadHttpFile(replyTypeTimeout, timeout2, baos, null);
									}
									switch (cr) {
										default:
											break;
										case SUCCEEDED:
											// The body is forwarded with frame type -1 instead of
											// 4. A non-negative result from this send is the only
											// outcome that makes the WebResponse status 1;
											// anything else gives 4.
											httpConnectSuccess = this.channel.send(baos.toByteArray(), (byte) -1);
											break;
										case CANCELLED:
										case WRONG_URL:
										case CONNECTION_FAILED:
											DebugLogger.instance.severe("[Proxy] dealMessage() Failed to download file: " + cr.name());
											break;
									}
									MessageProxy.lastMessageTime = System.currentTimeMillis();
									try {
										baos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {
									DebugLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_TYPE: " + replyType);
								}
								final NepMessage replyMessage3 = new NepMessage();
								replyMessage3.setField("MESSAGE_NAME", "WebResponse");
								replyMessage3.setField("MESSAGE_TYPE", replyType);
								if (httpConnectSuccess >= 0) {
									replyMessage3.setField("GLOBAL_STATUS", "1");
								} else {
									replyMessage3.setField("GLOBAL_STATUS", "4");
								}
								byte[] sData3;
								try {
									sData3 = replyMessage3.fields.getBytes("ISO-8859-1");
								} catch (UnsupportedEncodingException e) {
									sData3 = replyMessage3.fields.getBytes();
								}
								this.channel.send(sData3, (byte) 4);
							} else {
								DebugLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_NAME: " + nepFrameTypeName);
							}
							DebugLogger.instance.info("[Proxy] run() message handled");
						} else {
							DebugLogger.instance.warning("[Proxy] run() no message received");
						}
					}
				} finally {
					this.proxyLock.unlock();
				}
				CommonUtils.sleep(1);
			} while (!this.stopRequested);
			DebugLogger.instance.severe("[Proxy] run() Stopped");
		} catch (Exception e) {
			DebugLogger.instance.severe("[Proxy] " + e);
		}
		// Clearing thread lets a later stop skip the join once run has ended, including after an
		// exception.
		this.thread = null;
	}
}
