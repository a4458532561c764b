package app.auth

import android.net.Uri
import app.config.BaseUriRepository
import app.config.CodeVerifierRepository
import com.zalsavel.android.core.data.result.Result

interface AuthManager2 {
    fun saveState(state: String)
    fun loadState(key: String): String?
    fun buildAuthUri(key: String, value: PairingCrypto): Result<Uri, Throwable>
    fun clear()

    companion object Factory {
        // Each call constructs a new OAuthUriManager from the given dependencies; nothing here
        // caches or shares one instance between callers.
        fun createAuthManager(
            baseUriRepository: BaseUriRepository,
            codeVerifierRepository: CodeVerifierRepository,
            clientDataProvider: ClientDataProvider
        ): AuthManager2 =
            OAuthUriManager(
                baseUriRepository,
                codeVerifierRepository,
                clientDataProvider
            )
    }
}
