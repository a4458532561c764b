package app.core

import java.io.File
import java.io.IOException

class DiskQueue(
  private val maxSize: Long,
  private val fileProvider: () -> RandomAccessStorage,
  private val writer: (File, (WritableFileChannel) -> Unit) -> Unit
) : QueueFile {

  /**
   * Opened on first use; close leaves an unopened queue untouched.
   */
  private val queue = lazy {
    fileProvider().apply {
      // The long at position 0 holds the offset to continue writing from
      val currentEntryOffset = if (size > ENTRY_OFFSET_POSITION) {
        seek(0)
        readLong()
      } else {
        0L
      }

      // An offset outside [8, size] is treated as corrupt, and the queue restarts empty after the
      // header. The offset equals size until the queue first wraps.
      if (currentEntryOffset in ENTRIES_START_POSITION..size) {
        seek(currentEntryOffset)
      } else {
        seek(0L)
        writeLong(ENTRIES_START_POSITION)
      }
    }
  }

  override fun write(line: String) {
    val bytes = line.toByteArray()
    // Empty input returns before the queue file is opened.
    if (bytes.isEmpty()) return
    var bytesWritten = 0
    while (bytesWritten < bytes.size) {
      // Cannot overflow Int because the position never exceeds maxSize, which is 512 KiB.
      val maxBytesToWrite = (maxSize - queue.value.position).toInt()
      if (maxBytesToWrite > 0) {
        val bytesToWrite = minOf(
          bytes.size - bytesWritten,
          maxBytesToWrite
        )
        appendBytes(queue.value, bytes, startIndex = bytesWritten, length = bytesToWrite)
        bytesWritten += bytesToWrite
      } else {
        // If we have reached here, we have exceeded the maximum size
        queue.value.seek(ENTRIES_START_POSITION)
      }
    }
  }

  @Throws(IOException::class)
  override fun writeTo(file: File) {
    if (!file.exists()) {
      file.createNewFile()
    }
    writer(file) { fc ->
      fc.seek(fc.size)
      val sc = queue.value.channel
      val queueSize = queue.value.position
      // After a wrap, bytes from the current position to the end are copied before the
      // header-to-position range, so the exported order matches the order the bytes were written.
      if (queueSize > ENTRIES_START_POSITION) {
        sc.transferTo(fc, queueSize, sc.size)
        sc.transferTo(fc, ENTRIES_START_POSITION, queueSize - ENTRIES_START_POSITION)
      } else {
        sc.transferTo(fc, ENTRIES_START_POSITION, sc.size - ENTRIES_START_POSITION)
      }
    }
  }

  /**
   * Writes the requested bytes at the current position of this storage
   *
   * @param source The source bytes
   * @param startIndex The start position to copy from
   * @param length The number of bytes to copy
   */
  private fun appendBytes(
    storage: RandomAccessStorage,
    source: ByteArray,
    startIndex: Int,
    length: Int
  ) {
    storage.write(source, startIndex, length)

    // Stores the write position in the header at position 0, so reopening and export continue from it.
    val position = storage.position
    storage.apply {
      seek(0)
      writeLong(position)
      seek(position)
    }
  }

  @Throws(IOException::class)
  override fun close() {
    // Synchronized so concurrent close calls cannot both close the storage.
    synchronized(this) {
      if (queue.isInitialized()) {
        queue.value.apply {
          close()
          channel.close()
        }
      }
    }
  }
}

private const val ENTRY_OFFSET_POSITION = 8L

private const val ENTRIES_START_POSITION = 8L
