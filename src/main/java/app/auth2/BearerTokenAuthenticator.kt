/*
 * Builds a retried request with a fresh bearer token after a response, or returns null to stop
 * retrying. create counts the response chain before calling the refresher, so no refresh is
 * attempted once the limit is reached. A failed refresh also yields null.
 */
package app.auth2

import app.auth3.OAuthTokens
import app.http.PartFactory
import app.http.Request
import app.http.Response
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

class BearerTokenAuthenticator(
    accessTokenRefresher: () -> Result<OAuthTokens, Throwable>
): PartFactory {
    private val accessTokenRefresher = accessTokenRefresher

    // Counts this response plus every prior response in its chain.
    private fun countResponses(response: Response<*>): Int {
        var result = 1
        var currentResponse: Response<*>? = response.priorResponse
        while (currentResponse != null) {
            result++
            currentResponse = currentResponse.priorResponse
        }
        return result
    }

    /**
     * Example: a first response with no prior responses counts 1 and is retried, while one with
     * two prior responses counts 3 and returns null.
     */
    override fun create(response: Response<*>): Request? {
        // Give up once the request has already been retried too often.
        if (countResponses(response) >= 3)
            return null

        // The refresher runs again on every call that gets past the limit check, and the new
        // access token replaces any Authorization header already on the request.
        return when (val authToken = accessTokenRefresher()) {
            is Success -> response.request
                .newBuilder()
                .header("Authorization", "Bearer ${authToken.value.accessToken}")
                .build()
            is Failure -> null
        }
    }
}
