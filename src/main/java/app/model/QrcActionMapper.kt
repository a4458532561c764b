/*
 * Wires the socket client to OkHttp and translates between wire messages and client-level commands
 * and events. createSocket hands the client a factory that opens each WebSocket through a derived
 * OkHttpClient carrying a trace-id interceptor built from the given UUID. The mapping functions
 * convert subscribe commands into outgoing messages and incoming messages into server events.
 */
package app.model

import app.model.QrcClient.Defaults
import app.model.QrcClient.ServerEvent
import app.model.QrcClient.SubscribeCommand
import app.platform.Logger
import app.scheduler.Scheduler
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request

internal object QrcActionMapper {
    fun createSocket(
        defaults: Defaults,
        uuid: UUID,
        client: OkHttpClient,
        scheduler: Scheduler,
        logger: Logger,
    ): QrcClient = QrcSocketClient(
        requestFactory = { url, listener ->
            client.newBuilder()
                .apply {
                    // newBuilder shares the caller's connection pool and dispatcher but adds the
                    // interceptor only to the derived client, so the client passed in is left
                    // unchanged.
                    addInterceptor(TraceIdInterceptor(uuid))
                }
                .build()
                .newWebSocket(
                    Request.Builder().url(url).build(),
                    listener,
                )
        },
        dispatcher = scheduler,
        loggerFactory = logger,
    )

    fun toSubscribeMessage(command: SubscribeCommand): OutgoingMessage.Subscribe =
        command.toSubscribe()

    fun toAction(r: IncomingMessage): ServerEvent? = mapIncoming(r)

    /**
     * Ping yields no event because QrcSocketClient's listener answers it with a pong before
     * mapping; callers treat null as nothing to report.
     */
    private fun mapIncoming(r: IncomingMessage): ServerEvent? = when (r) {
        is IncomingMessage.Subscribed -> ServerEvent.SubscribedEvent(socket = r.sessionUuid)
        is IncomingMessage.Completed -> ServerEvent.CompletedEvent(socket = r.ackUrl)
        is IncomingMessage.Failed -> ServerEvent.ErrorEvent(socket = r.error)
        is IncomingMessage.Scanned -> ServerEvent.ScannedEvent
        is IncomingMessage.Processed -> ServerEvent.ProcessedEvent
        is IncomingMessage.Ping -> null // handled internally
    }

    private fun SubscribeCommand.toSubscribe(): OutgoingMessage.Subscribe = when (this) {
        is SubscribeCommand.SubscribeRequest -> OutgoingMessage.Subscribe(sessionUuid = socket)
    }
}
