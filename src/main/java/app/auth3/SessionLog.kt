/*
 * Turns OAuth token sets into log strings that show the access token's user id and the masked
 * tokens.
 */
package app.auth3

import com.zalsavel.android.auth.dto.decodeAsJwtOrNull

fun OAuthTokens.maskedSummary(): String {
    val userId = accessToken?.decodeAsJwtOrNull()?.user?.userId

    // Keeps two characters at each end, so "abcdef" becomes "ab***ef"; a null token stays null.
    val maskedTokens = copy(
        accessToken = accessToken?.let { token -> token.take(2) + "***" + token.takeLast(2) },
        refreshToken = refreshToken?.let { refreshToken -> refreshToken.take(2) + "***" + refreshToken.takeLast(2) }
    )

    return mapOf("userId" to userId, "tokens" to maskedTokens.toString()).toString()
}

fun List<OAuthTokens>.maskedSummaries(): String {
    return map(OAuthTokens::maskedSummary).toString()
}
