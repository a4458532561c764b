/*
 * Converts OAuthState to and from a string through the serializer plus ResponseErrors encoding,
 * and extracts the code and state from a callback Uri.
 */
package app.auth4

import android.net.Uri
import app.auth.ResponseErrors
import json.JsonDeserializer
import app.reflect.Serializer
import com.zalsavel.android.auth.tasks.OAuthState

fun String.decodeStateWith(deserializer: JsonDeserializer = JsonDeserializer.default()): OAuthState? {
    // Any exception during decoding or deserialization returns null instead of propagating.
    return try {
        deserializer.deserialize(ResponseErrors.decode(this), OAuthState::class)
    } catch(ex: Exception) {
        null
    }
}

fun OAuthState.encodeStateWith(serializer: Serializer = Serializer.default()): String = ResponseErrors.encode(serializer.serialize(this))

fun Uri.parseCallbackUri(): QrCodeSource? {
    val state = getQueryParameter("state")?.decodeStateWith()
    val code = getQueryParameter("code")
    // A Uri missing either parameter, or whose state fails to decode, gives null.
    return if (state != null && code != null) {
        QrCodeSource(code, state)
    } else {
        null
    }
}
