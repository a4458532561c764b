package app.auth

import android.net.Uri
import app.config.BaseUriRepository
import app.config.CodeVerifierRepository
import app.storage.AuthStorage
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asSuccess
import com.zalsavel.android.core.data.result.flatMap

/**
 * A PKCE pair: the verifier kept by the app and the challenge sent to the authorize page.
 */
class PairingCrypto(val codeVerifier: String, val codeChallenge: String) {
    companion object {
        fun create(): PairingCrypto = PkceUtils.newCodeVerifier().let { PairingCrypto(it, PkceUtils.codeChallenge(it)) }
    }
}

/**
 * The web login under way: its authorize URI, the state it was sent with and its code verifier.
 */
class OAuthUriManager(
    private val baseUriRepository: BaseUriRepository,
    private val codeVerifierRepository: CodeVerifierRepository,
    private val clientDataProvider: ClientDataProvider,
) : AuthManager2 {

    private val storage: AuthStorage = codeVerifierRepository.storage

    override fun saveState(state: String) {
        storage.edit().putString(KEY_STATE, state).apply()
    }

    /** The saved state when it is [key], else null (a callback for another login). */
    override fun loadState(key: String): String? = storage.getString(KEY_STATE)?.takeIf { it == key }

    /**
     * The authorize page for a code grant with PKCE, sent with state [key]; the verifier is kept
     * for the token request.
     */
    override fun buildAuthUri(key: String, value: PairingCrypto): Result<Uri, Throwable> =
        baseUriRepository.baseUri().flatMap { base ->
            codeVerifierRepository.save(value.codeVerifier)
            Uri.parse(base.current().newBuilder().addPathSegment("authorize").build().externalForm).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientDataProvider.clientId)
                .appendQueryParameter("redirect_uri", clientDataProvider.redirectUrl)
                .appendQueryParameter("state", key)
                .appendQueryParameter("code_challenge", value.codeChallenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build()
                .asSuccess()
        }

    override fun clear() {
        val editor = storage.edit().remove(KEY_STATE)
        codeVerifierRepository.clear(editor)
        editor.apply()
    }

    companion object {
        private const val KEY_STATE = "auth.oauth_state"
    }
}
