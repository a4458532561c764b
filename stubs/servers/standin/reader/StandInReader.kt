// Stand-in for a Datecs card reader at the other end of its link (the Touch V1 terminal's built-in
// reader, or a V1 reader over Bluetooth SPP): a loopback socket pair carries the project's own
// frames. The reader reads each request frame (class byte, command, status, payload length, payload,
// XOR check byte) and answers it with a frame of the same class byte and command, status 0, and
// a payload of its own for the commands it knows. It also hands the SDK side of the link on as the
// TouchSession that the terminal's native library would open.
// As a V1 reader it answers the information request (257) with the tags it was asked for (serial
// number, versions, battery, flags), and it sends the events a person causes at the reader (a card
// inserted, the card read) when told to; those frames are built with the project's FrameBuilder.
// A command the caller holds is taken but answered only once the caller releases it.
package standin.reader

import app.bluetooth.BluetoothSocket
import app.bluetooth.ByteSource
import app.bluetooth.Dispatcher
import app.bluetooth.SppCharacteristic
import app.core.ByteArrayView
import app.readers.core.AccessibilityModeType
import app.transaction.TouchBackend
import app.transaction.TouchSession
import card.reader.AccessibilityConfig
import emv.Frame
import emv.FrameBuilder
import emv.StreamFrameReader
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class StandInReader(
    /** The reply payloads by command number; a command not named here is answered with no payload. */
    private val replies: Map<Int, ByteArray> = mapOf(258 to byteArrayOf(0)),
    /** Commands the reader takes without ever answering (to see the link time out). */
    private val silent: Set<Int> = emptySet()
) : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    /**
     * Every command number received, in order; one that is answered at once only after its answer,
     * so that a frame sent on seeing it comes after that answer.
     */
    val received: MutableList<Int> = Collections.synchronizedList(mutableListOf<Int>())

    @Volatile
    private var deviceSide: Socket? = null

    /** Opens once the reader has taken the SDK's connection (the SDK may see it connected a moment before). */
    private val accepted = CountDownLatch(1)

    init {
        Thread({ serve() }, "standin-reader").apply { isDaemon = true }.start()
    }

    private fun serve() {
        try {
            server.accept().use { socket ->
                deviceSide = socket
                accepted.countDown()
                val input = DataInputStream(socket.getInputStream())
                val output = socket.getOutputStream()
                while (true) {
                    val header = ByteArray(6)
                    input.readFully(header)
                    val length = ((header[4].toInt() and 0xFF) shl 8) or (header[5].toInt() and 0xFF)
                    val rest = ByteArray(length + 1)
                    input.readFully(rest)
                    val command = ((header[1].toInt() and 0xFF) shl 8) or (header[2].toInt() and 0xFF)
                    if (command in silent) { received.add(command); continue }
                    val payload = if (command == INFO && command !in replies) info(rest.copyOf(length)) else replies[command] ?: ByteArray(0)
                    val tip = tip
                    if (held(command) { answer(output, header[0], command, payload, tip) }) { received.add(command); continue }
                    answer(output, header[0], command, payload, tip)
                    received.add(command)
                    if (command == resetCommand) { restart(); break }
                }
            }
        } catch (e: EOFException) {
        } catch (e: IOException) {
        }
    }

    /**
     * The answer to an information request: one tag-length-value entry for each tag asked for that
     * this reader knows (tag byte as asked, e.g. 0xC3 for the serial number), in the order asked.
     */
    private fun info(askedTags: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        for (tag in askedTags) {
            val value = installed[tag.toInt() and 0x1F] ?: INFO_VALUES[tag.toInt() and 0x1F] ?: continue
            out.write(tag.toInt()); out.write(value.size); out.write(value)
        }
        return out.toByteArray()
    }

    /**
     * The tip the cardholder keys in when the reader asks for one (the gratuity capture command,
     * 1029): set by the caller; while unset, that command is answered like any other.
     */
    @Volatile
    var tip: Long? = null

    /**
     * The tip answer, once the cardholder has keyed it in: a frame of the reader's own (class byte 0),
     * status 0 and the amount as tag 0x02, six bytes of packed BCD (150 gives 00 00 00 00 01 50).
     */
    private fun answerTip(output: java.io.OutputStream, tip: Long) {
        val bcd = ByteArray(6)
        card.reader.ByteEncoder.COMPANION.create(tip).encode(bcd, 0, 6)
        synchronized(output) {
            output.write(frame(0, CAPTURE_GRATUITY, byteArrayOf(0x02, 6) + bcd))
            output.flush()
        }
    }

    /** Commands whose answers wait for [release], and the answers waiting. */
    private val holding = mutableSetOf<Int>()
    private val waiting = mutableMapOf<Int, () -> Unit>()

    /**
     * The reader takes [command] but answers it only once the caller [release]s it (a reader still
     * starting up, a cardholder still keying in the tip at the reader).
     */
    fun hold(command: Int) = synchronized(holding) { holding += command }

    /** The reader answers [command] now if it has taken it, or at once when it comes. */
    fun release(command: Int) = synchronized(holding) { holding -= command; waiting.remove(command) }?.invoke()

    private fun held(command: Int, answer: () -> Unit): Boolean = synchronized(holding) {
        (command in holding).also { if (it) waiting[command] = answer }
    }

    private fun answer(output: java.io.OutputStream, classByte: Byte, command: Int, payload: ByteArray, tip: Long?) {
        if (command == CAPTURE_GRATUITY && tip != null) return answerTip(output, tip)
        synchronized(output) {
            output.write(frame(classByte, command, payload))
            output.flush()
        }
    }

    /** Whether the reader has taken [command] and holds its answer. */
    fun holds(command: Int): Boolean = synchronized(holding) { command in waiting }

    /**
     * Sends the SDK a frame of the reader's own (not a reply): an event such as a card inserted
     * (33171) or the card read (1153). Its class byte is 0, which no request of the SDK carries.
     */
    fun send(command: Int, payload: ByteArray = ByteArray(0)) {
        accepted.await(10, TimeUnit.SECONDS)
        val output = deviceSide!!.getOutputStream()
        val bytes = FrameBuilder(0, command).setPayload(payload).build().data
        synchronized(output) {
            output.write(bytes)
            output.flush()
        }
    }

    /**
     * The cardholder verification the inserted card asks for (its EMV CVM code: 1 offline PIN,
     * 3 signature); null, a card that names none. Only the caller sets it.
     */
    @Volatile
    var cvm: Int? = null

    /**
     * The person at the reader inserts the card: the card-inserted event (33171); a card that asks
     * for its PIN (cvm 1) has the reader ask for it (1178) and is read once the PIN is entered
     * ([enterPin]), any other card is read at once ([readCard]).
     */
    fun insertCard() {
        send(33171)
        if (cvm == OFFLINE_PIN) send(1178) else readCard()
    }

    /** The person keys in the PIN: the reader reports each digit count (1154), then the card, its PIN checked, is read. */
    fun enterPin(digits: Int = 4) {
        for (n in 1..digits) send(1154, byteArrayOf(n.toByte()))
        readCard()
    }

    /**
     * The card read (1153); with a [cvm] set, its payload names the payment method (tag 0x0F: 0
     * chip) and the verification done or asked (tag 0x08), and the reader then reports that
     * verification on its own (33182).
     */
    fun readCard() {
        val cvm = cvm ?: return send(1153)
        send(1153, byteArrayOf(0x8F.toByte(), 1, 0, 0x88.toByte(), 1, cvm.toByte()))
        send(33182, byteArrayOf(0x88.toByte(), 1, cvm.toByte()))
    }

    /** A new connection to the reader: what it sends, chunk by chunk, and what is written to it. */
    private class Link(val socket: Socket) {
        val source = object : ByteSource {
            private val buffer = ByteArray(1024)
            override fun read(): ByteArrayView? {
                val n = try { socket.getInputStream().read(buffer) } catch (e: IOException) { -1 }
                return if (n <= 0) null else ByteArrayView.Companion.INSTANCE.createView(buffer.copyOf(n), 0, n)
            }
            override fun close() = socket.close()
        }
        fun write(data: ByteArrayView) {
            socket.getOutputStream().write(data.copyOfRange(0, data.length))
            socket.getOutputStream().flush()
        }
    }

    private fun open() = Link(Socket(server.inetAddress, server.localPort))

    /** The SDK's end of the link, as the terminal's native library opens it. */
    fun openSession(): TouchSession {
        val link = open()
        val frames = StreamFrameReader(link.source)
        return object : TouchSession {
            override fun read(): Frame? = frames.read()
            override fun write(data: ByteArrayView) = link.write(data)
            override fun close() = link.socket.close()
        }
    }

    /**
     * The reader as a paired classic Bluetooth device: one serial port (SPP) service with its
     * characteristic, which connects to the reader when its socket is first asked for.
     */
    fun sppDevice(name: String): Dispatcher = object : Dispatcher {
        override val name = name
        override val services = listOf(object : Dispatcher.Service {
            override val uuid = SPP
            override val characteristics = listOf<Dispatcher.Characteristic>(object : SppCharacteristic {
                private val link by lazy { open() }
                override val uuid = SPP
                override val socket: BluetoothSocket get() = object : BluetoothSocket {
                    override fun write(data: ByteArrayView) = link.write(data)
                    override fun close() = link.socket.close()
                }
                override val inputStream: ByteSource get() = link.source
            })
        })
    }

    /** The terminal's touch backend as far as the reader link uses it: it opens the session. */
    fun backend(): TouchBackend = object : TouchBackend {
        override fun openSession(timeout: Long, unit: TimeUnit): TouchSession = this@StandInReader.openSession()
        override fun sendRegions() = Unit
        override fun availableAccessibilityModes(): List<AccessibilityModeType> = emptyList()
        override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityConfig> = emptyList()
        override fun setContrast(mode: AccessibilityModeType?, contrast: AccessibilityConfig) = Unit
        override fun clear() = Unit
        override fun writeText(id: Long, text: CharSequence) = Unit
        override fun readText(id: Long): String = ""
        override fun setEnabled(enabled: Boolean) = Unit
    }

    /**
     * Shows this reader to Robolectric's Bluetooth shadows at [address]: the shadows hand every
     * device the same RFCOMM socket, so what the SDK writes to it comes to this reader and this
     * reader's answers are what the SDK reads from it.
     */
    fun bridgeSpp(address: String) {
        val socket = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP)
        val shadow = org.robolectric.Shadows.shadowOf(socket)
        val link = open().socket
        bridgedAddress = address
        pump(shadow.outputStreamSink, link.getOutputStream())
        pump(link.getInputStream(), shadow.inputStreamFeeder)
    }

    private fun pump(from: java.io.InputStream, to: java.io.OutputStream) = Thread({
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                to.write(buffer, 0, n)
                to.flush()
            }
        } catch (e: IOException) {
        }
    }, "standin-reader-spp").apply { isDaemon = true }.start()

    /** The command that restarts this reader into software installed on it (a software update's reset). */
    @Volatile
    var resetCommand: Int? = null

    /** What the reader reports, by tag number, in place of INFO_VALUES once it has restarted into new software. */
    private val installed = java.util.concurrent.ConcurrentHashMap<Int, ByteArray>()

    /** The Bluetooth address at which bridgeSpp shows this reader. */
    private var bridgedAddress: String? = null

    /**
     * The reader restarts after the reset command into the software installed on it (release
     * 1.2.3.5): its link drops (the phone's serial socket sees its end), and once back the reader
     * takes the phone's next connection, on a fresh serial socket.
     */
    private fun restart() {
        installed[1] = byteArrayOf(1, 2, 3, 5)   // the software release it has restarted into
        Thread({ serve() }, "standin-reader").apply { isDaemon = true }.start()
        val address = bridgedAddress ?: return
        val old = org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP))
        org.robolectric.shadows.ShadowBluetoothDevice.reset()
        bridgeSpp(address)
        old.inputStreamFeeder.close()
    }

    /** Drops the link from the reader's side, as a reader that is switched off does. */
    fun powerOff() {
        accepted.await(10, TimeUnit.SECONDS)
        deviceSide?.close()
    }

    override fun close() {
        deviceSide?.close()
        server.close()
    }

    companion object {
        /** The serial port profile's service and characteristic UUID. */
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** The card's CVM codes: an offline PIN, a signature. */
        const val OFFLINE_PIN = 1
        const val SIGNATURE = 3

        /** The information request's command number. */
        const val INFO = 257

        /** The gratuity capture command's number (the backend's CAPTURE_GRATUITY block). */
        const val CAPTURE_GRATUITY = 1029

        /**
         * What this reader reports, by tag number: 3 serial number 12345, 1 release 1.2.3.4, 9
         * firmware 2.0.0.1, 10 Bluetooth version 0.5.0.1, 7 battery 80 % not charging, 12 flags
         * (contactless and magstripe).
         */
        val INFO_VALUES: Map<Int, ByteArray> = mapOf(
            3 to byteArrayOf(0, 0, 0x30, 0x39),
            1 to byteArrayOf(1, 2, 3, 4),
            9 to byteArrayOf(2, 0, 0, 1),
            10 to byteArrayOf(0, 5, 0, 1),
            7 to byteArrayOf(80, 0),
            12 to byteArrayOf(0, 0x11),
        )

        /** A reply frame as the reader sends it, built with the project's FrameBuilder (status 0, XOR check byte). */
        fun frame(classByte: Byte, command: Int, payload: ByteArray): ByteArray =
            FrameBuilder((classByte.toInt() and 0xFF).toShort(), command).setPayload(payload).build().data
    }
}
