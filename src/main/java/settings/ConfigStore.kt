package settings

import android.content.Context
import app.auth.AuthService
import app.platform.BooleanPreferences

/**
 * The QR-code SDK's settings store, which QrcSdk binds under its method's tag. Nothing in the
 * SDK resolves it or calls a member of it, so it declares none.
 */
interface ConfigStore {
    companion object
}

object ConfigStoreFactory {
    fun create(store: ConfigStore.Companion, preferences: BooleanPreferences, context: Context, authService: AuthService): ConfigStore =
        object : ConfigStore {}
}
