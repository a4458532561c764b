package session

import android.content.Context
import app.auth.AuthService
import app.platform.BooleanPreferences

/**
 * The QR-code SDK's session store, which QrcSdk binds under its method's tag. Nothing in the
 * SDK resolves it or calls a member of it, so it declares none.
 */
interface SessionStore {
    companion object
}

object SessionStoreFactory {
    fun create(store: SessionStore.Companion, preferences: BooleanPreferences, authService: AuthService, context: Context): SessionStore =
        object : SessionStore {}
}
