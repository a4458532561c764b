/*
 * Checks how reader containers are built and parsed. Message2.FACTORY wraps a frame in a plain
 * container and Frame.protect wraps it in an encrypted one; the bytes are collected from writeTo
 * by bytes and parsed back by Response.FACTORY.create into a RequestFrame or a Signable.
 * Signable.sign decrypts with the same Aes engine that protected the frame. The file also covers
 * correctCheckDigit on status frames and the frames buildCommand produces for state-machine
 * commands.
 */
package emv

import app.bluetooth.ByteSink
import app.core.ByteArrayView
import app.statemachine.CheckValueMessage
import app.statemachine.CloseCode
import app.statemachine.NonceRequest
import app.storage2.CipherEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Containers as the reader sends them: plain and encrypted replies, and the commands' frames. */
class ContainerTest {

    /** AES without padding over whole blocks, as a reader key would be used. */
    private class Aes : CipherEngine {
        /**
         * Fixed key of the byte values 0 to 15, so every Aes instance encrypts and decrypts alike.
         */
        private val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        override fun getIv(): ByteArray = ByteArray(16)
        override fun getBlockSize(): Int = 16
        private fun run(mode: Int, input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) {
            // A fresh ECB cipher with no padding per call: doFinal throws unless the length is a
            // whole number of 16-byte blocks.
            Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, key) }.doFinal(input, offset, length, output, outputOffset)
        }
        override fun encrypt(input: ByteArray, inputOffset: Int, inputLength: Int, output: ByteArray, outputOffset: Int) =
            run(Cipher.ENCRYPT_MODE, input, inputOffset, inputLength, output, outputOffset)
        override fun decrypt(input: ByteArray, inputOffset: Int, inputLength: Int, output: ByteArray, outputOffset: Int) =
            run(Cipher.DECRYPT_MODE, input, inputOffset, inputLength, output, outputOffset)
    }

    private fun bytes(message: Message2): ByteArray = ByteArrayOutputStream().also { out ->
        message.writeTo(object : ByteSink {
            // Copying only the view's length bytes appends exactly what the message emitted.
            override fun write(data: ByteArrayView) = out.write(data.copyOfRange(0, data.length))
        })
    }.toByteArray()

    private fun frameBytes(frame: Frame): ByteArray = frame.data

    @Test
    fun plainReplyIsValidAndCarriesItsFrame() {
        val frame = FrameBuilder(4, 258).setPayload(byteArrayOf(1, 2)).build()
        val container = bytes(Message2.FACTORY.buildPlain(frame.data, 0, frame.data.size))

        val response = Response.FACTORY.create(container, 0, container.size)
        assertTrue(response is RequestFrame)
        assertTrue(response.isValid)
        val inner = (response as RequestFrame).frame
        assertEquals(258, inner.code)
        assertEquals(listOf<Byte>(1, 2), inner.byteList)

        // The container header takes bytes 0 to 5, so byte 7 is the second byte of the wrapped
        // frame; bumping it breaks the container's check byte and the reply is reported invalid.
        container[7] = (container[7] + 1).toByte()
        assertFalse(Response.FACTORY.create(container, 0, container.size).isValid)
    }

    @Test
    fun encryptedReplyDecryptsToItsFrameAndAChangedByteIsRefused() {
        val cipher = Aes()
        val frame = FrameBuilder(9, 1281).setPayload("Approved".toByteArray()).build()
        val container = bytes(frame.protect(cipher, 42))
        // Bit 0x80 of byte 1 is set for the encrypted container, while the plain container in
        // FrameCodecTest has 0 there.
        assertEquals(0x80, container[1].toInt() and 0x80)
        // Apart from seven bytes, the container is whole 16-byte blocks, which the NoPadding
        // cipher needs.
        assertEquals(0, (container.size - 7) % 16)

        val response = Response.FACTORY.create(container, 0, container.size)
        assertTrue(response is Signable)
        // the check byte is over the bytes as sent, encrypted
        assertTrue(response.isValid)
        val decrypted = (response as Signable).sign(cipher)
        assertTrue(decrypted.isValid)
        assertEquals(1281, decrypted.frame.code)
        assertEquals("Approved", String(decrypted.frame.byteList.toByteArray()))
        // decrypting works on a copy: the reply as received is unchanged
        assertTrue(Response.FACTORY.create(container, 0, container.size).isValid)

        val tampered = container.copyOf()
        // One flipped ciphertext bit garbles the whole ECB block on decryption, so the frame that
        // sign recovers fails its check byte.
        tampered[20] = (tampered[20].toInt() xor 1).toByte()
        assertFalse((Response.FACTORY.create(tampered, 0, tampered.size) as Signable).sign(cipher).isValid)
    }

    @Test
    fun unsolicitedStatusFrameGetsItsClassByteClearedAndCheckByteRecomputed() {
        val status = FrameBuilder(6, 1029).setPayload(byteArrayOf(3)).build()
        // For the frame with command 1029, correctCheckDigit zeroes the class byte and re-signs
        // it, keeping the payload.
        val corrected = correctCheckDigit(status)
        assertEquals(0.toShort(), corrected.classByte)
        assertTrue(corrected.isSigned)
        assertEquals(listOf<Byte>(3), corrected.byteList)

        val other = FrameBuilder(6, 258).build()
        // Any other command comes back as the very same object, not a copy.
        assertTrue(correctCheckDigit(other) === other)
    }

    @Test
    fun commandsGetTheirCommandNumbers() {
        // NonceRequest becomes class byte 2, command 0x0804, status 0 and an empty payload; the
        // check byte is the XOR of the header, 2 xor 8 xor 4 = 14, the zero bytes adding nothing.
        assertArrayEquals(byteArrayOf(2, 0x08, 0x04, 0, 0, 0, (2 xor 8 xor 4).toByte()), frameBytes(buildCommand(NonceRequest, 2)))
        assertEquals(listOf<Byte>(0, 1), buildCommand(CloseCode, 2).byteList)
        // 259 is 0x0103 and 2053 is 0x0805.
        assertEquals(259, buildCommand(CloseCode, 2).code)
        assertEquals(2053, buildCommand(CheckValueMessage(true, byteArrayOf(1, 2, 3)), 2).code)
    }
}
