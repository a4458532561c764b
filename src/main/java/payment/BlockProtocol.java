/*
 * Moves a byte payload over a Transport link as framed blocks, each answered by a one-byte ACK or
 * NAK. send splits the payload, puts a header on the first frame with version, total length, block
 * size and index 0, and resends a frame after a timeout, NAK or stray bytes. receive reverses
 * this: readHeader2 parses the 8-byte header, the rest of block 0 is read and CRC-checked with it,
 * then readNextBlock2 fetches each later block, and each frame is acknowledged before the next is
 * expected. The static blockSize and terminal are shared by all instances, so a header read can
 * change the block size later sends use.
 */
package payment;

import java.util.Locale;
import java.util.logging.Level;
import app.context.AllPosClient;
import app.interaction.DisplayMessage;
import app.interaction.MessageType;
import app.model.MessageCategory;

/**
 * block protocol.
 */
public final class BlockProtocol {
	
	/**
	 * Receives progress and completion messages; send uses it only for payloads over 10 blocks,
	 * and skips it while it or its callback is null.
	 */
	public static AllPosClient terminal;
	
	/**
	 * One-byte positive reply, sent after a frame passes its checks; send waits for it before
	 * moving to the next block.
	 */
	private static final byte[] ACK = {6};
	
	/**
	 * One-byte negative reply asking the peer to resend the last frame.
	 */
	private static final byte[] NAK = {21};
	
	private final Transport link;
	
	/**
	 * Payload bytes per frame used by send; 2048 until readHeader2 sees a peer version of 5 or
	 * more.
	 */
	private static int blockSize = 2048;
	
	public BlockProtocol(final Transport pLink) {
		this.link = pLink;
	}
	
	/**
	 * @return -1 if not correct or (1 if correct or 0 if timeout)
	 */
	private int readHeader2(final byte[] aBuff, final Counter aPnt, final int aTimeout) {
		int val;
		int lTimeOut = aTimeout;
		if (DebugLogger.instance.isLoggable(Level.FINE)) {
			DebugLogger.instance.fine("NSP::readHeader() header recv before");
		}
		String msgError;
		// nb counts header bytes held so far; each pass asks only for the 8 - nb still missing
		// (STX, version, 4-byte length, 2-byte block size).
		int nb = 0;
		do {
			final int length = 8 - nb;
			val = this.link.receive(aBuff, nb, length, lTimeOut, false);
			if (val < 0) {
				msgError = "NSP::readHeader() broken connection";
				DebugLogger.instance.warning(msgError);
				return -1;
			}
			if (val == 0) {
				msgError = "NSP::readHeader() TimeOut";
				DebugLogger.instance.warning(msgError);
				return 0;
			}
			if (DebugLogger.instance.isLoggable(Level.FINE)) {
				msgError = "NSP::readHeader() " + val + " chars received";
				DebugLogger.instance.fine(msgError);
			}
			nb += val;
			
			// Once any byte has arrived, the caller's timeout no longer applies and each further
			// piece gets 1500 ms.
			lTimeOut = 1500;
			// Test multiple ACK
			if (aBuff[0] == ACK[0]) {
				// A leading ACK or NAK is a leftover reply, not header data, so it is shifted out
				// and nb shrinks by one so the loop reads another byte; only aBuff[0] is tested
				// per pass.
				msgError = "NSP::readHeader() Multiple ACK received";
				DebugLogger.instance.warning(msgError);
				for (int i = 0; i < nb - 1; i++) {
					aBuff[i] = aBuff[i + 1];
				}
				nb--;
				aBuff[nb] = (byte) 0;
			} else if (aBuff[0] == NAK[0]) {
				msgError = "NSP::readHeader() Trash beginning NAK";
				DebugLogger.instance.warning(msgError);
				for (int i = 0; i < nb - 1; i++) {
					aBuff[i] = aBuff[i + 1];
				}
				nb--;
				aBuff[nb] = (byte) 0;
			}
		} while (nb < 8);
		
		if (DebugLogger.instance.isLoggable(Level.FINE)) {
			DebugLogger.instance.fine("NSP::readHeader() header recv after");
		}
		
		// Verification de la presence du STX
		if ((aBuff[0] & 255) != 0x02) {
			msgError = "NSP::readHeader() bad mess 2";
			DebugLogger.instance.warning(msgError);
			return -1;
		}
		// Verification de la validite de la version
		if ((aBuff[1] & 255) > 32) {
			msgError = "NSP::readHeader() bad mess 3";
			DebugLogger.instance.warning(msgError);
			return -1;
		}
		// blockSize is static, so a peer version of 5 or more switches every instance to
		// 32768-byte blocks. This includes frames built later by send.
		if ((aBuff[1] & 255) >= 5) {
			blockSize = 32768;
		}
		
		// trame avec longueur entre 0 et 10000000
		int msgLen = ((aBuff[2] & 255) << 24) + ((aBuff[3] & 255) << 16) + ((aBuff[4] & 255) << 8) + (aBuff[5] & 255);
		
		// Bytes 2-5 hold the length big-endian, e.g. 00 01 11 70 gives 65536 + 4352 + 112 = 70000;
		// a high first byte makes the int negative and the range test rejects it. aPnt is filled
		// even when -1 is returned.
		aPnt.count = msgLen;
		// Control de la longeur de la trame recue
		if ((aPnt.count < 0) || (aPnt.count > 10000000)) {
			msgError = "NSP::readHeader() bad length: " + aPnt.count;
			DebugLogger.instance.warning(msgError);
			return -1;
		}
		return 1;
	}
	
	/**
	 * Reads one later block of exactly aNbByteToRead bytes (STX, 2-byte block number, data, ETX,
	 * 2-byte CRC) and returns it whole, or null after a broken link, timeout, missing STX, wrong
	 * number or CRC mismatch; receive answers null with a NAK and a retry.
	 */
	private byte[] readNextBlock2(final int aNbByteToRead, final int aBlockNumber) {
		int val;
		String msgError;
		if (DebugLogger.instance.isLoggable(Level.FINE)) {
			DebugLogger.instance.fine("NSP::readNextBlock() start, nbByteToRead: " + aNbByteToRead);
		}
		byte[] localByteArray = new byte[aNbByteToRead];
		// The wait grows with size: a 2054-byte frame (2048 data + 6) waits 513 + 2000 = 2513 ms
		// for its first bytes.
		int lTimeOut = (aNbByteToRead / 4) + 2000;
		int nb = 0;
		do {
			final int toRead = aNbByteToRead - nb;
			val = this.link.receive(localByteArray, nb, toRead, lTimeOut, false);
			if (val < 0) {
				msgError = "NSP::readNextBlock() broken connection";
				DebugLogger.instance.warning(msgError);
				return null;
			}
			if (val == 0) {
				msgError = "NSP::readNextBlock() TimeOut";
				DebugLogger.instance.warning(msgError);
				return null;
			}
			if (DebugLogger.instance.isLoggable(Level.FINE)) {
				msgError = "NSP::readNextBlock() RECV2 FROM COM 3";
				DebugLogger.instance.fine(msgError);
			}
			nb += val;
			// Later pieces get 1500 ms plus a quarter millisecond for each byte still missing.
			lTimeOut = 1500 + ((aNbByteToRead - nb) / 4);
		} while ((val >= 0) && (nb != aNbByteToRead));
		
		if ((localByteArray[0] & 255) != 0x02) {
			msgError = "NSP::readNextBlock() bad mess 2";
			DebugLogger.instance.warning(msgError);
			return null;
		}
		
		// The block number must equal the index receive expects, so a repeat of an earlier block
		// is refused.
		val = ((localByteArray[1] & 255) << 8) + (localByteArray[2] & 255);
		if (val != aBlockNumber) {
			msgError = "NSP::readNextBlock() bad bloc: (" + val + ") != (" + aBlockNumber + ")";
			DebugLogger.instance.warning(msgError);
			localByteArray = null;
		} else {
			// The CRC sits in the last two bytes, high byte first, and is checked against
			// everything before it, STX and ETX included.
			int crc = ((localByteArray[aNbByteToRead - 2] & 255) << 8) + (localByteArray[aNbByteToRead - 1] & 255);
			if (!CommonUtils.checkCrc(localByteArray, aNbByteToRead - 2, crc)) {
				localByteArray = null;
			}
		}
		return localByteArray;
	}


	/**
	 * @return -1 if not correct or 0 if no ACK received or 1 if correct
	 */
	public final int send(final byte[] aBuff, final byte Version) {
		int length = aBuff.length;
		
		// Sized for the largest frame (10 header bytes, one full block, ETX and CRC) and reused
		// for every block.
		byte[] lBuff = new byte[blockSize + 10 + 1 + 2];
		
		// Ceiling division: with blockSize 2048, 5000 bytes give 3 blocks of 2048, 2048 and 904.
		int nbBlock = length / (blockSize);
		if (length % (blockSize) != 0) {
			nbBlock++;
		}
		// An empty payload still goes out as one first block carrying a zero length.
		if (nbBlock == 0) {
			nbBlock = 1;
		}

		long lastNotificationMsgTimestamp = 0;
		
		int nb, currentLength, crc, idx = 0, isComplete;
		// Tries left for the current block; reset to 3 after each ACK, so the limit counts per
		// block, not per message.
		int nbRetry = 3;
		DebugLogger.instance.info("NSP::send() start, len: " + length);
		while (idx < nbBlock) {
			
			// First block
			if (idx == 0) {
				if (nbBlock == 1) {
					currentLength = length;
					if (DebugLogger.instance.isLoggable(Level.FINE)) {
						DebugLogger.instance.fine("NSP::send() FIRST AND LAST");
					}
				} else {
					currentLength = blockSize;
					if (DebugLogger.instance.isLoggable(Level.FINE)) {
						DebugLogger.instance.fine("NSP::send() FIRST");
					}
				}
				lBuff[0] = 2;
				lBuff[1] = Version;
				// The total length goes big-endian into bytes 2-5, e.g. 70000 gives 0, 1, 17, 112,
				// which readHeader2 rebuilds with shifts.
				nb = length / (256 * 256 * 256);
				lBuff[2] = (byte) (nb & 255);
				nb = length / (256 * 256);
				lBuff[3] = (byte) (nb & 255);
				nb = length / 256;
				lBuff[4] = (byte) (nb & 255);
				nb = (length % 256);
				lBuff[5] = (byte) (nb & 255);
				// Bytes 6-7 announce the block size so the receiver splits the message the same
				// way.
				nb = blockSize;
				lBuff[6] = (byte) ((nb / 256) & 255);
				nb = blockSize;
				lBuff[7] = (byte) ((nb % 256) & 255);
				nb = idx;
				lBuff[8] = (byte) ((nb / 256) & 255);
				nb = idx;
				lBuff[9] = (byte) ((nb % 256) & 255);
				System.arraycopy(aBuff, 0, lBuff, 10, currentLength);
				nb = 10 + currentLength;
				lBuff[nb] = 3;
				nb++;
				
				// One CRC covers header, data and ETX; its two bytes follow, high byte first.
				crc = CommonUtils.computeCrc(lBuff, nb);
				lBuff[nb++] = (byte) (crc / (256));
				lBuff[nb] = (byte) (crc % (256));
			} else {
				// Other blocks
				if (idx == (nbBlock - 1)) {
					// Last block
					currentLength = blockSize;
					if (DebugLogger.instance.isLoggable(Level.FINE)) {
						DebugLogger.instance.fine("NSP::send() LAST");
					}
					// A length that divides exactly gives a full last block rather than an empty
					// one.
					if ((length % (blockSize)) != 0)
						currentLength =(length % blockSize);
	
				} else {
					currentLength = blockSize;
					if (DebugLogger.instance.isLoggable(Level.FINE)) {
						DebugLogger.instance.fine("NSP::send() NEXT");
					}
				}

				lBuff[0] = 2;
				lBuff[1] = (byte) ((idx / 256) & 255);
				lBuff[2] = (byte) ((idx % 256) & 255);
				// Data for block idx starts at idx * blockSize in the payload.
				System.arraycopy(aBuff, idx * blockSize, lBuff, 3, currentLength);
				nb = 3 + currentLength;
				lBuff[nb] = 3;
				nb++;
				crc = CommonUtils.computeCrc(lBuff, nb);
				lBuff[nb++] = (byte) ((crc / 256) & 255);
				lBuff[nb] = (byte) ((crc % 256) & 255);
			}

			// Progress is shown for payloads over 10 blocks, at most once per 1000 ms: 30000 bytes
			// is 15 blocks, and at idx 5 the value is 2048*5*100/30000 = 34 percent. A failing
			// callback is logged and the transfer goes on.
			if (nbBlock > 10) {
				try {
					if (System.currentTimeMillis() > lastNotificationMsgTimestamp + 1000L) {
						if (terminal != null) {
							if (terminal.callback != null) {
								final String txt = "TELECHARGEMENT EN COURS\n     %d %%";
								terminal.callback.onUiRequest(new DisplayMessage(MessageType.MESSAGE, String.format(Locale.getDefault(), txt, blockSize * idx * 100 / length), MessageCategory.TERMINAL_FILE_LOADING));
								lastNotificationMsgTimestamp = System.currentTimeMillis();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					DebugLogger.instance.severe("NSP::send() " + ex);
				}
			}
			// Send block
			currentLength = nb + 1;
			// nb indexes the last CRC byte, so nb + 1 is the full frame length sent on each try.
			isComplete = 0;
			do {
				if (link.send2(lBuff, currentLength) != currentLength) {
					DebugLogger.instance.severe("NSP::send() status ERROR");
					return -1;
				}
				
				byte[] localByte = new byte[2];
				// A full 2061-byte first frame waits 515 + 3500 = 4015 ms for its reply.
				final int lTimeOut = (currentLength / 4) + 3500;
				// The last argument is true only on the last try left.
				int n = this.link.receive(localByte, 0, 1, lTimeOut, ((nbRetry == 1)));
				// A timeout costs one try and sends a NAK before the frame is resent; the third
				// timeout returns 0.
				if (n == 0) {
					nbRetry--;
					if (nbRetry <= 0) {
						DebugLogger.instance.severe("NSP::send() Ack not Received : 3 tries already failed");
						return 0;
					}
					DebugLogger.instance.severe("NSP::send() Ack not Received new try");
					link.send2(NAK, 1);
				} else if ((n < 0) && (nbRetry == 3)) {
						DebugLogger.instance.severe("NSP::send() broken connection let's retry one time");
						nbRetry--;
				} else if (n < 0) {
					DebugLogger.instance.severe("NSP::send() broken connection we don't retry");
					return -1;
				} else {
					// Anything but ACK or NAK counts as noise: further bytes are drained with a 10
					// ms timeout until a read returns other than one byte, and as the drain reuses
					// localByte, the tests below see what it holds afterwards.
					if ((localByte[0] != ACK[0]) && (localByte[0] != NAK[0])) {
						// Trash bytes
						int nbTrashRecv = 0;
						do {
							n = link.receive(localByte, 0, 1, 10, false);
							if (n > 0) {
								nbTrashRecv += n;
							}
						} while (n == 1);
						if (nbTrashRecv > 0) {
							DebugLogger.instance.severe("NSP::send() " + nbTrashRecv + " char(s) trashed");
						}
					}

					if (localByte[0] == ACK[0]) {
						isComplete = 1;
						if (DebugLogger.instance.isLoggable(Level.FINE)) {
							DebugLogger.instance.fine("NSP::send() ACK Received maxLengthToRead: " + n);
						}
						nbRetry = 3;
					} else if (localByte[0] == NAK[0]) {
						// NAK or noise costs a try and loops back to resend the same frame; the
						// third such failure returns -1.
						nbRetry--;
						if (nbRetry <= 0) {
							DebugLogger.instance.severe("NSP::send() NAK Received : 3 tries already failed");
							return -1;
						}
						DebugLogger.instance.severe("NSP::send() NAK Received new try");
					} else {
						nbRetry--;
						if (nbRetry <= 0) {
							DebugLogger.instance.severe("NSP::send() TRASH Received : 3 tries already failed");
							return -1;
						}
						DebugLogger.instance.severe("NSP::send() TRASH Received new try");
					}
				}
			} while (isComplete == 0);
			
			idx++;
		}
		
		if (nbBlock > 10) {
			try {
			if (terminal != null) {
				if (terminal.callback != null) {
					terminal.callback.onUiRequest(new DisplayMessage(MessageType.MESSAGE, "OK", MessageCategory.TERMINAL_FILE_LOADED));
				}
			}
			} catch (Exception ex) {
				ex.printStackTrace();
				DebugLogger.instance.severe("NSP::send() " + ex);
			}
		}
		
		return 1;
	}
	
	public final byte[] receive(final int aTimeOut) {
		byte[] buffX = null;

		if (DebugLogger.instance.isLoggable(Level.FINE)) {
			DebugLogger.instance.fine("NSP::recv() start");
		}

		// Initialize local variables
		final Counter messageLength = new Counter(this, 0);
		// This local Counter shadows the static field, so block sizes here come from the peer's
		// header, not from this side's setting.
		final Counter blockSize = new Counter(this, 0);
		final Counter nbByteToRead = new Counter(this, 0);
		final Counter nbBlock = new Counter(this, 0);
		
		int lTimeOut = aTimeOut;
		int nbRetry = 3;
		
		// Do read the first block
		while (nbRetry != 0) {
			if (DebugLogger.instance.isLoggable(Level.FINE)) {
				DebugLogger.instance.fine("NSP::readFirstBlock() start " + lTimeOut);
			}
			
			// Read header
			int read = 0;
			final byte[] byteArray = new byte[8];
			// A header timeout or error leaves buffX null and costs one try, like a bad block.
			if (readHeader2(byteArray, messageLength, lTimeOut) > 0) {
				// Verification de la cohérence de la taille des blocks
				// (ITL avec IUS)
				blockSize.count = ((byteArray[6] & 255) << 8) + (byteArray[7] & 255);
				if (blockSize.count <= 0) {
					DebugLogger.instance.warning("NSP::readFirstBlock() Bad header");
				} else {
					// A ceiling again: length 5000 with block size 2048 gives 3; a zero length
					// gives 0 and is read as one empty block.
					nbBlock.count = messageLength.count / blockSize.count;
					// Calcul du nombre de blocs du message
					if (messageLength.count % blockSize.count != 0) {
						nbBlock.count++;
						if (DebugLogger.instance.isLoggable(Level.FINE)) {
							DebugLogger.instance.fine("NSP::readFirstBlock() nbBloc: " + nbBlock.count);
						}
					}
					
					if (nbBlock.count <= 1) {
						if (DebugLogger.instance.isLoggable(Level.FINE)) {
							DebugLogger.instance.fine("NSP::readFirstBlock() 1 block");
						}
						
						nbByteToRead.count = messageLength.count;
					} else {
						if (DebugLogger.instance.isLoggable(Level.FINE)) {
							DebugLogger.instance.fine("NSP::readFirstBlock() many blocks");
						}
						nbByteToRead.count = blockSize.count;
					}
					
					// Read data
					nbByteToRead.count += 2 + 1 + 2;
					// The rest of block 0 after the header is 2-byte number, data, ETX and CRC, so
					// 2048 data bytes need 2053.
					buffX = new byte[nbByteToRead.count];
					read = 0;
					int maxLengthToRead;
					do {
						int toRead = nbByteToRead.count - read;
						final int lTimeout2 = (toRead / 4) + 1500;
						maxLengthToRead = this.link.receive(buffX, read, toRead, lTimeout2, false);
						if (maxLengthToRead < 0) {
							DebugLogger.instance.warning("NSP::readFirstBlock() broken connection");
							buffX = null;
							break;
						}
						
						if (maxLengthToRead == 0) {
							DebugLogger.instance.warning("NSP::readFirstBlock() TimeOut");
							buffX = null;
							break;
						}
						if (DebugLogger.instance.isLoggable(Level.FINE)) {
							DebugLogger.instance.fine("NSP::readFirstBlock()" + maxLengthToRead + " chars received");
						}
						read += maxLengthToRead;
					} while ((maxLengthToRead < 0) || (read != nbByteToRead.count));
					
					if (buffX != null) {
						// Verification de la coherence du numero de block
						int blockNumber = ((buffX[0] & 255) << 8) + (buffX[1] & 255);
						if (blockNumber != 0) {
							DebugLogger.instance.warning("NSP::readFirstBlock() bad bloc: (" + blockNumber + ") != 0)");
							buffX = null;
						} else {
							// The CRC starts at 0xFFFF over the 8 header bytes and carries on over
							// the rest, matching the single CRC send computes over the whole first
							// frame.
							int crc = CommonUtils.updateCrc(byteArray, 8, 0xFFFF);
							crc = CommonUtils.updateCrc(buffX, nbByteToRead.count - 2, crc);
							if (crc != (((buffX[nbByteToRead.count - 2] & 255) << 8) + (buffX[nbByteToRead.count - 1] & 255))) {
								DebugLogger.instance.severe("NSP::readFirstBlock() CRC ERROR");
								buffX = null;
							} else {
								if (DebugLogger.instance.isLoggable(Level.FINE)) {
									DebugLogger.instance.fine("NSP::readFirstBlock() CRC OK");
								}
							}
						}
					}
				}
			}
			
			// Pending input is discarded before the NAK so the resent frame starts clean, and
			// later header reads wait 3500 ms instead of the caller's timeout.
			if (buffX == null) {
				nbRetry--;
				this.link.discardInput();
				this.link.send2(NAK, 1);
				lTimeOut = 3500;
			} else {
				this.link.send2(ACK, 1);
				if (DebugLogger.instance.isLoggable(Level.FINE)) {
					DebugLogger.instance.fine("NSP::recv() messageLength: " + messageLength.count);
				}
				break;
			}
		}
		
		// Gestion des erreurs
		if (nbRetry == 0) {
			return null;
		}
		
		// Inscriptions dans le buffer du message des données recues dans le premier bloc
		byte[] byteReceived = new byte[messageLength.count];
		// Copies block 0's data, skipping its 2-byte number and leaving out ETX and CRC.
		System.arraycopy(buffX, 2, byteReceived, 0, nbByteToRead.count - 2 - 1 - 2);
		// Traitement des blocks suivants
		// uniquement -- si le message contient plusieurs blocks
		int idxBlk = 1;
		while (idxBlk < nbBlock.count) {
			// Middle blocks are full; the last holds the remainder, or a full block when the
			// length divides exactly, e.g. 5000 bytes leaves 904 + 6 = 910 bytes for block 2.
			if (idxBlk != (nbBlock.count - 1)) {
				if (DebugLogger.instance.isLoggable(Level.FINE)) {
					DebugLogger.instance.fine("NSP::recv() MID");
				}
				nbByteToRead.count = blockSize.count + 3 + 1 + 2;
			} else {
				if (DebugLogger.instance.isLoggable(Level.FINE)) {
					DebugLogger.instance.fine("NSP::recv() LAST");
				}
				
				if (messageLength.count % blockSize.count != 0)
					nbByteToRead.count = (messageLength.count % blockSize.count) + 3 + 1 + 2;
				else
					nbByteToRead.count = blockSize.count + 3 + 1 + 2;
			}
			
			// Each later block gets its own three tries.
			nbRetry = 3;
			do {
				buffX = readNextBlock2(nbByteToRead.count, idxBlk);
				if (buffX == null) {
					nbRetry--;
					this.link.discardInput();
					this.link.send2(NAK, 1);
				} else {
					this.link.send2(ACK, 1);
					if (DebugLogger.instance.isLoggable(Level.FINE)) {
						DebugLogger.instance.fine("NSP::recv() nbByteToRead: " + nbByteToRead.count);
					}
					break;
				}
			} while (nbRetry != 0);
			
			// Gestion des erreurs
			if (nbRetry == 0) {
				return null;
			}
			// Inscriptions dans le buffer du message des données recues dans le bloc suivant
			System.arraycopy(buffX, 3, byteReceived, blockSize.count * idxBlk, nbByteToRead.count - 3 - 1 - 2);
			// The block's data, past STX and its 2-byte number, went to offset blockSize * idxBlk,
			// e.g. 4096 for block 2.
			idxBlk++;
		}
		if (DebugLogger.instance.isLoggable(Level.FINE)) {
			DebugLogger.instance.fine("NSP::recv() end");
		}
		return byteReceived;
	}

}
