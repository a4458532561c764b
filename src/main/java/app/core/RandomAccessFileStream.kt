/*
 * Implements RandomAccessStorage over a RandomAccessFile that is opened only on first use,
 * creating the file if it is absent. Every read, write, seek and size call goes to that one file.
 * They share its file pointer, so reads and writes advance the same position.
 */
package app.core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

internal class RandomAccessFileStream(file: File) : RandomAccessStorage {

    private val randomAccessFile = lazy {
        if (!file.exists()) {
            file.createNewFile()
        }
        // Mode rwd writes each update to the file's content synchronously to the device.
        return@lazy RandomAccessFile(file, "rwd")
    }

    @Throws(IOException::class)
    override fun close() {
        // The isInitialized check keeps close from creating or opening a file that was never used.
        if (randomAccessFile.isInitialized()) {
            randomAccessFile.value.close()
        }
    }

    override fun writeLong(value: Long) {
        randomAccessFile.value.writeLong(value)
    }

    @Throws(IOException::class)
    override fun writeByte(value: Byte) {
        randomAccessFile.value.writeByte(value.toInt())
    }

    override fun getPosition(): Long {
        return randomAccessFile.value.filePointer
    }

    override fun getChannel(): WritableFileChannel {
        return WritableFileChannel.Companion.INSTANCE.wrap(randomAccessFile.value.channel)
    }

    override fun getSize(): Long {
        return randomAccessFile.value.length()
    }

    override fun seek(value: Long) {
        randomAccessFile.value.seek(value)
    }

    @Throws(IOException::class)
    override fun readByte(): Byte {
        return randomAccessFile.value.readByte()
    }

    override fun readLong(): Long {
        return randomAccessFile.value.readLong()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        randomAccessFile.value.write(b, off, len)
    }

}
