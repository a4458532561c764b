// Stand-in for a NEP payment terminal reached over TCP, for the tests and the example host. It
// listens on 127.0.0.1 (an ephemeral port: see [address]), speaks the NEP block protocol (the
// project's payment.BlockProtocol over the accepted socket) and answers the NEP client's
// "PosRequest" messages: PosStatus at once, then its PosResponse. A transaction first asks the
// POS to confirm the amount with an "EftRequest" UI question (OUI / NON); "OUI" approves it,
// any other answer refuses it, and an "Abort" request while it waits aborts it.
package standins.nep

import payment.BlockProtocol
import payment.NepMessage
import payment.Transport
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NepTerminalStandIn : Closeable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    @Volatile private var socket: Socket? = null

    /** "host:port" for the client's ipAddress. */
    val address = "127.0.0.1:${server.localPort}"

    /** Every message received, as "NAME/TYPE" (e.g. "PosRequest/Login"), in order. */
    val received = CopyOnWriteArrayList<String>()

    private var transactions = 0
    private var waiting: NepMessage? = null
    private var uiRequestId = 100

    fun start(): NepTerminalStandIn {
        thread(isDaemon = true, name = "nep-terminal") {
            runCatching {
                while (!server.isClosed) {
                    val accepted = server.accept()
                    socket = accepted
                    serve(BlockProtocol(SocketLink(accepted)), accepted)
                }
            }
        }
        return this
    }

    private fun serve(protocol: BlockProtocol, socket: Socket) {
        while (!socket.isClosed) {
            if (socket.getInputStream().available() == 0) { Thread.sleep(2); continue }
            val bytes = protocol.receive(1000) ?: continue
            val message = NepMessage().apply { fields = String(bytes, Charsets.ISO_8859_1) }
            val name = message.getField("MESSAGE_NAME")
            val type = message.getField("MESSAGE_TYPE")
            received += "$name/$type"
            when (name) {
                "PosRequest" -> {
                    send(protocol, reply("PosStatus", message, "1"))
                    request(protocol, type, message)
                }
                "EftResponse" -> waiting?.takeIf { message.getField("MESSAGE_ID") == "$uiRequestId" }?.let {
                    waiting = null
                    // Unlike a real terminal, no card is read or authorised: the POS's OUI answer
                    // alone approves the payment.
                    val approved = message.getField("RESULT") == "OUI"
                    send(protocol, transactionResponse(it, if (approved) "1" else "2"))
                }
            }
        }
    }

    private fun request(protocol: BlockProtocol, type: String?, request: NepMessage) {
        when (type) {
            "Login" -> send(protocol, reply("PosResponse", request, if (request.getField("MERCHANT_ID").isNullOrEmpty()) "4" else "1").apply {
                setField("MERCHANT_LABEL", "Boutique de test")
                setField("LOCAL_TRANSACTION_COUNT", "$transactions")
                setField("TERMINAL_SERIAL_NUMBER", SERIAL)
            })
            "TerminalInformation" -> send(protocol, reply("PosResponse", request, "1").apply {
                setField("CLIENT_VERSION", "NEP stand-in 1.0")
                setField("FIRMWARE_VERSION", "1.0.0")
                setField("MODEL", "Stand-in")
                setField("OFFLINE_TRANSACTIONS_COUNT", "$transactions")
                setField("SERIAL_NUMBER", SERIAL)
                setField("SUPPLIER", "Stand-in")
            })
            "OfflineTransactionList" -> send(protocol, reply("PosResponse", request, "1").apply {
                setField("OFFLINE_TRANSACTIONS_COUNT", "$transactions")
            })
            "Transaction" -> {
                waiting = request
                val fraction = request.getField("CURRENCY_FRACTION")?.toIntOrNull() ?: 2
                val amount = (request.getField("AMOUNT")?.toLongOrNull() ?: 0L).toBigDecimal().movePointLeft(fraction)
                send(protocol, NepMessage().apply {
                    setField("MESSAGE_NAME", "EftRequest")
                    setField("MESSAGE_TYPE", "UIRequest")
                    setField("MESSAGE_ID", "${++uiRequestId}")
                    setField("ACTION_TYPE", "QUESTION")
                    setField("TEXT", "Montant ${amount.toPlainString().replace('.', ',')} ${request.getField("CURRENCY_ALPHA")}\nValider ?")
                    setField("TIMEOUT", "30000")
                    fields += "LABEL=OUI\nLABEL=NON\n"
                })
            }
            "Abort" -> waiting?.let { waiting = null; send(protocol, transactionResponse(it, "3")) }
        }
    }

    private fun transactionResponse(request: NepMessage, status: String) = reply("PosResponse", request, status).apply {
        if (status == "1") {
            transactions++
            setField("AUTHORIZATION_CODE", "%06d".format(transactions))
            // Every approval reports the same masked card and scheme. Its authorisation code is
            // only the transaction count, zero-padded to six digits: the third approval gives
            // 000003.
            setField("MASKED_PAN", "497010******0014")
            setField("SCHEME", "CB")
            setField("AMOUNT", request.getField("AMOUNT"))
            setField("MERCHANT_TICKET", "Ticket commerçant\n${request.getField("AMOUNT")}")
            setField("CUSTOMER_TICKET", "Ticket client\n${request.getField("AMOUNT")}")
            setField("TRS_RECORDED", "1")
        } else {
            fields += "EXTENDED_RESULT=${if (status == "3") 3 else 2}\n"
        }
        setField("LOCAL_TRANSACTION_COUNT", "$transactions")
    }

    private fun reply(name: String, request: NepMessage, status: String) = NepMessage().apply {
        setField("MESSAGE_NAME", name)
        setField("MESSAGE_TYPE", request.getField("MESSAGE_TYPE"))
        setField("MESSAGE_ID", request.getField("MESSAGE_ID"))
        setField("GLOBAL_STATUS", status)
    }

    private fun send(protocol: BlockProtocol, message: NepMessage) {
        protocol.send(message.fields.toByteArray(Charsets.ISO_8859_1), 4)
    }

    override fun close() {
        server.close()
        socket?.close()
    }

    /** The accepted socket as the block protocol's link. */
    class SocketLink(private val socket: Socket) : Transport {
        override fun send2(data: ByteArray, length: Int) =
            runCatching { socket.getOutputStream().write(data, 0, length); length }.getOrDefault(-1)

        override fun receive(buffer: ByteArray, offset: Int, length: Int, timeout: Int, blocking: Boolean): Int = try {
            socket.soTimeout = maxOf(timeout, 1)
            socket.getInputStream().read(buffer, offset, length)
        } catch (e: SocketTimeoutException) {
            0
        } catch (e: Exception) {
            -1
        }

        override fun close2() = runCatching { socket.close(); 1 }.getOrDefault(-1)
        override fun flush() {}
        override fun discardInput() = runCatching { socket.getInputStream().run { skip(available().toLong()) }; 0 }.getOrDefault(-1)
        override fun waitForData(timeout: Int) = runCatching { socket.getInputStream().available() > 0 }.getOrDefault(false)
        override fun open2(address: String) = -1
    }

    private companion object {
        const val SERIAL = "NEP-0001"
    }
}
