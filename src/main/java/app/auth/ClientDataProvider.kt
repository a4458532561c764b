package app.auth

import app.storage.AuthStorage
import com.zalsavel.android.auth.dto.ClientInfo
import java.util.UUID

/**
 * This installation as an OAuth client: the client id and redirect URL it was configured with and
 * its unique device id, made once and kept.
 */
class ClientDataProvider(
    private val storage: AuthStorage,
    val clientId: String,
    val redirectUrl: String,
) {
    val clientData: ClientInfo
        @Synchronized get() {
            val id = storage.getString(KEY_DEVICE_ID) ?: UUID.randomUUID().toString().also {
                storage.edit().putString(KEY_DEVICE_ID, it).apply()
            }
            return ClientInfo(id)
        }

    companion object {
        private const val KEY_DEVICE_ID = "auth.device_id"
    }
}
