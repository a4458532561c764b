// Stand-in for a Worldline payment terminal, for the tests and the example host: it connects to the
// C-TEP TCP/IP service on 127.0.0.1 (or the host given) and the port given, waits for the service's
// HELLO, and answers each "SALE;amount;reference" line: amounts above zero up to [limit] are approved
// with a fresh authorisation code, others declined.
package standins.worldline

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class WorldlineTerminalStandIn(
    private val port: Int,
    private val limit: Double = 1000.0,
    private val host: String = "127.0.0.1",
) : Closeable {
    private lateinit var socket: Socket
    private var authorisations = 0

    /** The sale lines received, in order. */
    val sales = CopyOnWriteArrayList<String>()

    fun connect(): WorldlineTerminalStandIn {
        socket = Socket(host, port)
        val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        check(input.readLine() == "HELLO") { "no HELLO from the C-TEP service" }
        val output = socket.getOutputStream()
        thread(isDaemon = true, name = "worldline-terminal") {
            runCatching {
                while (true) {
                    val line = input.readLine() ?: break
                    output.write((answer(line) + "\n").toByteArray(Charsets.UTF_8))
                    output.flush()
                }
            }
        }
        return this
    }

    private fun answer(line: String): String {
        val parts = line.split(";", limit = 3)
        if (parts[0] != "SALE" || parts.size != 3) return "DECLINED;;Requête inconnue"
        sales += line
        val amount = parts[1].toDoubleOrNull() ?: return "DECLINED;;Montant invalide"
        if (amount <= 0 || amount > limit) return "DECLINED;;Transaction refusée"
        authorisations++
        return "APPROVED;%06d;Transaction acceptée".format(authorisations)
    }

    override fun close() {
        if (::socket.isInitialized) socket.close()
    }
}
