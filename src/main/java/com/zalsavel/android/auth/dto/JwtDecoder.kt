package com.zalsavel.android.auth.dto

import json.JsonDeserializer
import java.util.Base64

/**
 * The claims of a JWT (header.payload.signature), or null when the string is not a readable JWT.
 * The signature is not checked.
 */
fun String.decodeAsJwtOrNull(): Jwt? = try {
    val payload = split('.')[1]
    JsonDeserializer.default().deserialize(String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8), Jwt::class)
} catch (e: Exception) {
    null
}
