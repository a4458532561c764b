package app.api

import app.account.AccountListener
import app.endpoint.Endpoint
import app.platform.Logger2
import okhttp3.OkHttpClient
import java.util.UUID

/**
 * A client of one backend ([kind]) for one piece of work: its requests carry [requestId], go
 * through [client] (which signs them with the account's token) and are logged to [logger].
 */
interface ApiClient {
    val account: AccountListener
    val kind: Endpoint.Kind
    val requestId: UUID
    val client: OkHttpClient
    val logger: Logger2

    companion object
}

object ApiClientFactory {
    fun create(
        type: ApiClient.Companion,
        account: AccountListener,
        kind: Endpoint.Kind,
        requestId: UUID,
        client: OkHttpClient,
        logger: Logger2,
    ): ApiClient = Client(account, kind, requestId, client, logger)

    private class Client(
        override val account: AccountListener,
        override val kind: Endpoint.Kind,
        override val requestId: UUID,
        override val client: OkHttpClient,
        override val logger: Logger2,
    ) : ApiClient
}
