package com.zalsavel.android.auth.dto

import json.SerializedName

/**
 * The body of an OAuth token endpoint answer.
 */
class TokenResponse(
    @SerializedName("access_token") val token: String,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expires_in") val expiresIn: Long?,
    @SerializedName("scope") val scope: String?,
    @SerializedName("token_type") val tokenType: String?,
)
