/*
 * Declares a line-writing queue that can be exported to a file, and builds the disk-backed version
 * with a 512 KiB cap whose exports append to the target file.
 */
package app.core

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

interface QueueFile : FileWritable, Closeable {
  fun write(line: String)

  companion object {
    const val MAX_QUEUE_SIZE = 512 * 1024L // 512 KiB

    fun create(file: File): QueueFile {
      return DiskQueue(
        maxSize = MAX_QUEUE_SIZE,
        fileProvider = { RandomAccessStorage.Companion.INSTANCE.open(file) },
        writer = { logFile, block ->
          FileOutputStream(logFile, true).use {
            WritableFileChannel.Companion.INSTANCE.wrap(it.channel).use(block)
          }
        }
      )
    }
  }
}
